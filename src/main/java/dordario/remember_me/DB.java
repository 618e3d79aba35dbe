/*
 * Wraps one SQLite table of tasks behind an open-then-query-then-close pattern. Callers must call
 * open before any other method, since every query and write goes through the database field that
 * open sets, and close afterwards. Every list query shares one helper that sorts by deadline text
 * and then by id. The date filters compare the stored yyyyMMdd text against today's date formatted
 * the same way.
 */
package dordario.remember_me;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The task table. Deadlines are yyyyMMdd text, an alarm hour and minute of -1 mean no alarm, and
 * the important level is 1 (anytime), 2 (normal) or 3 (urgent). Lists come ordered by deadline.
 */
public class DB {
	private static final String DATABASE_NAME = "remember_me.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "task";
	private static final String[] COLUMNS = { "_id", "task_detail",
			"task_deadline", "task_alarm_hour", "task_alarm_minute",
			"task_important_level" };

	/**
	 * The helper creates the table on first use. The upgrade hook is empty.
	 */
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DB(Context context) {
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE task (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "task_detail TEXT NOT NULL, task_deadline TEXT NOT NULL, "
						+ "task_alarm_hour INTEGER, task_alarm_minute INTEGER, "
						+ "task_important_level INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
			}
		};
	}

	public DB open() {
		// Reassigned on each open, and returns this so that creation and opening can be chained.
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public int insertTask(String detail, String deadline, int alarmHour,
			int alarmMinute, int importantLevel) {
		// The row id is narrowed from long to int. If the insert fails, SQLiteDatabase returns -1.
		return (int) db.insert(TABLE, null, values(detail, deadline,
				alarmHour, alarmMinute, importantLevel));
	}

	public boolean updateTask(int id, String detail, String deadline,
			int alarmHour, int alarmMinute, int importantLevel) {
		// Returns true when at least one row matched the id.
		return db.update(TABLE, values(detail, deadline, alarmHour,
				alarmMinute, importantLevel), "_id = ?",
				new String[] { Integer.toString(id) }) > 0;
	}

	public boolean deleteTask(int id) {
		return db.delete(TABLE, "_id = ?",
				new String[] { Integer.toString(id) }) > 0;
	}

	public Cursor getTask(int id) {
		return query("_id = ?", Integer.toString(id));
	}

	public Cursor getAllTask() {
		return query(null);
	}

	public Cursor getOverdueTask() {
		// Plain text comparison orders dates correctly because the text is fixed-width yyyyMMdd.
		// For example, "20000105" < "20240101".
		return query("task_deadline < ?", today());
	}

	public Cursor getUrgentTask() {
		return query("task_important_level = ?", "3");
	}

	public Cursor getThisMonthTask() {
		// Compares the yyyyMM prefix. For example, if today is 20240315, every deadline starting
		// "202403" matches.
		return query("substr(task_deadline, 1, 6) = ?", today().substring(0, 6));
	}

	public Cursor getTodayTask() {
		return query("task_deadline = ?", today());
	}

	public long getTaskCount() {
		// Counts every row, regardless of deadline or level.
		return DatabaseUtils.queryNumEntries(db, TABLE);
	}

	private Cursor query(String selection, String... args) {
		// Rows with the same deadline are ordered by id, which gives insertion order.
		return db.query(TABLE, COLUMNS, selection, args, null, null,
				"task_deadline, _id");
	}

	private static String today() {
		// Uses the device's current date and default time zone.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * The column order here must match COLUMNS. Index 0 is _id, which SQLite assigns.
	 */
	private static ContentValues values(String detail, String deadline,
			int alarmHour, int alarmMinute, int importantLevel) {
		ContentValues values = new ContentValues();
		values.put(COLUMNS[1], detail);
		values.put(COLUMNS[2], deadline);
		values.put(COLUMNS[3], alarmHour);
		values.put(COLUMNS[4], alarmMinute);
		values.put(COLUMNS[5], importantLevel);
		return values;
	}
}
