/*
 * Stores chat messages in one SQLite table, using the open helper's own databases. Each method is
 * synchronized on the store, so inserts, reads and read-marking from different threads run one at
 * a time. Messages are scoped by an owner column, dates are stored as epoch milliseconds, and read
 * is stored as 0 or 1. queryMessages rebuilds ChatMessage objects from rows, addRecord flips the
 * read flag, and getUnreadCount groups unread rows by sender.
 */
package hk.gartano.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the chat messages that arrive on this device, with whether each has been read.
 */
final class MessageStore extends SQLiteOpenHelper {

    MessageStore(Context context) {
        super(context, "fantastic_im.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the table on first open at version 1. The upgrade hook is empty.
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, "
                + "sender TEXT, receiver TEXT, body TEXT, date INTEGER, read INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized void insert(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("owner", message.owner);
        values.put("sender", message.from);
        values.put("receiver", message.to);
        values.put("body", message.body);
        // Stored as milliseconds, so sorting and the date >= filter are numeric.
        values.put("date", message.date.getTime());
        values.put("read", message.read ? 1 : 0);
        getWritableDatabase().insert("message", null, values);
    }

    /** The messages between user and chatUser, in either direction, from the time since on. */
    synchronized List<ChatMessage> queryMessages(String user, String chatUser, long since) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        // The owner is bound to user, and each direction pairs sender with receiver. The since
        // bound is inclusive, and the results are oldest first. For example, since = 0 returns the
        // whole conversation.
        Cursor c = getReadableDatabase().rawQuery("SELECT owner, sender, receiver, body, date, read "
                + "FROM message WHERE owner = ? AND ((sender = ? AND receiver = ?) OR (sender = ? AND "
                + "receiver = ?)) AND date >= ? ORDER BY date",
                new String[] { user, user, chatUser, chatUser, user, Long.toString(since) });
        while (c.moveToNext()) {
            messages.add(new ChatMessage(c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3), new Date(c.getLong(4)), c.getInt(5) != 0));
        }
        c.close();
        return messages;
    }

    /** Records that user has read everything that chatUser sent. */
    synchronized void addRecord(String user, String chatUser) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // Matches on receiver and sender only, so it updates every such row whatever its owner.
        getWritableDatabase().update("message", values, "receiver = ? AND sender = ?",
                new String[] { user, chatUser });
    }

    /** Unread messages sent to user, counted per sender. */
    synchronized Map<String, Integer> getUnreadCount(String user) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // Counts only rows with read = 0. A sender with no unread messages gets no key at all,
        // rather than a 0.
        Cursor c = getReadableDatabase().rawQuery("SELECT sender, COUNT(*) FROM message "
                + "WHERE receiver = ? AND read = 0 GROUP BY sender", new String[] { user });
        while (c.moveToNext()) {
            counts.put(c.getString(0), c.getInt(1));
        }
        c.close();
        return counts;
    }
}
