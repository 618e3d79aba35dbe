/*
 * Runs an Android bound service around a Smack XMPP chat connection and a local MessageStore.
 * Incoming chat messages that have a body become ChatMessage records, dated from their delay stamp
 * or the receive time, and are stored; each one also raises a loading flag. The public
 * asynchronous operations run through BackgroundTask, which disconnects, reconnects, logs in with
 * the static credentials from setup, runs a Supplier and disconnects again, then reports to a
 * listener on the UI thread. Profile operations load and save the user's vCard. onCreate must run
 * before any other method, because it creates the connection and the store.
 */
package hk.gartano.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;

public final class FantasticIMService extends Service {

    /**
     * Returned from every onBind; its getService hands this service instance to the bound client.
     */
    private final FantasticIMServiceIBinder binder;
    /**
     * Set by the packet listener for each message with a body and cleared by the
     * getUnreadMessageCount wait loop, so it is read and written only through the synchronized
     * accessors.
     */
    private boolean loading;
    /**
     * Null until onCreate; every method that touches the connection assumes onCreate has already
     * run.
     */
    ChatConnection connection;
    private MessageStore messageStore;
    /**
     * A plain username, not a JID, compared with the sender's username to mark incoming messages
     * as belonging to the open conversation.
     */
    private String currentChatUser;
    /**
     * Static, so the credentials stored by setup are shared by all instances and used for every
     * BackgroundTask login.
     */
    private static String userID = null;
    private static String password = null;
    private PacketListener packetListener;

    public FantasticIMService() {
        super();
        binder = new FantasticIMServiceIBinder();
        connection = null;
        messageStore = null;
        currentChatUser = null;
        // Registered by connect with a chat-type filter, so it only sees chat messages.
        packetListener = new PacketListener() {

            public final void processPacket(Packet stanza) {
                // The cast relies on connect attaching this listener with a MessageTypeFilter for
                // chat messages.
                Message message = (Message) stanza;
                // Both addresses are reduced to a bare JID, which drops the resource, and then to
                // a username, so messages from any resource of one account map to the same chat
                // user.
                String fromUserId = JidUtils.toUsername(StringUtils.parseBareAddress(message.getFrom()));
                String toUserId = JidUtils.toUsername(StringUtils.parseBareAddress(message.getTo()));
                if (message.getBody() != null) {
                    // Signals that messages are still arriving, which keeps
                    // getUnreadMessageCount's wait loop going for another round.
                    setLoading(true);
                    // True only when the sender equals the user last passed to setCurrentChatUser.
                    boolean isCurrentChat = currentChatUser != null && currentChatUser.equals(fromUserId);
                    DelayInformation delayInformation;
                    Date date;
                    try {
                        // Delayed messages, such as ones stored while the user was offline, carry
                        // a jabber:x:delay extension whose stamp gives the original send time;
                        // without it the receive time is used.
                        delayInformation = (DelayInformation) stanza.getExtension("x", "jabber:x:delay");
                    } catch (Exception e) {
                        e.printStackTrace();
                        delayInformation = null;
                    }
                    if (delayInformation != null) {
                        date = delayInformation.getStamp();
                    } else {
                        date = new Date();
                    }
                    // The logged-in account's own username, taken from the connection for each
                    // message.
                    String currentUser = JidUtils.toUsername(StringUtils.parseBareAddress(connection.getUser()));
                    ChatMessage chatMessage = new ChatMessage(
                            currentUser,
                            fromUserId,
                            toUserId,
                            message.getBody(),
                            date,
                            isCurrentChat
                    );
                    // Stored whether or not the sender's chat is currently open.
                    storeMessage(chatMessage);
                }
            }
        };
    }

    public final void onCreate() {
        super.onCreate();
        // Registers the parser for the legacy delay extension so getExtension in the listener
        // yields a DelayInformation object.
        ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
        connection = new ChatConnection();
        messageStore = new MessageStore(this);
    }

    public final void onDestroy() {
        // Disconnecting first stops incoming packets before the store they are written into is
        // closed.
        disconnect();
        messageStore.close();
        super.onDestroy();
    }

    final void connect() throws XMPPException {
        connection.connect();
        if (connection.isConnected()) {
            // The listener is attached only after the connection reports that it is connected.
            connection.addPacketListener(packetListener, new MessageTypeFilter(Message.Type.chat));
        }
    }

    final void disconnect() {
        // Exceptions are swallowed so callers such as BackgroundTask and onDestroy can disconnect
        // unconditionally, even when no connection is open.
        try {
            connection.disconnect();
        } catch (Exception e) {
        }
    }

    final void login(String username, String password) throws XMPPException {
        // Server account names carry the app code and a dot as a prefix; for example app code
        // "demo" and user "alice" log in as "demo.alice". AccountRegistration and BackgroundTask
        // build names the same way.
        username = Fantastic.getAppCode() + "." + username;
        connection.login(username, password);
        connection.isAuthenticated();
    }

    final void sendMessage(String to, String body) {
        // The recipient is given as a plain username and turned into a JID here.
        connection.sendMessage(JidUtils.toJid(to), body);
    }

    final boolean isConnected() {
        return connection.isConnected();
    }

    final boolean isAuthenticated() {
        return connection.isAuthenticated();
    }

    final String getCurrentUser() {
        return JidUtils.toUsername(connection.getUser());
    }

    final void addPacketListener(PacketListener listener, PacketFilter packetFilter) {
        connection.addPacketListener(listener, packetFilter);
    }

    public final void createAccount(String userId, String password, String name, final FTIMListener.FTIMAccountListener listener) {
        // Registration goes through a ServerRequest rather than the XMPP connection. Success
        // requires a reply of exactly "OK"; any other reply, including null, is passed on to
        // didFail.
        new AccountRegistration(userId, password, name, this) {

            protected final void onPostExecute(String reply) {
                if (listener != null) {
                    if (reply == null || !reply.equals("OK")) {
                        listener.didFail(reply);
                    } else {
                        listener.didSuccess();
                    }
                }
            }
        }.execute();
    }

    /**
     * Must be called before any operation that uses BackgroundTask, since those log in with these
     * values.
     */
    public final void setup(String userID, String password) {
        FantasticIMService.userID = userID;
        FantasticIMService.password = password;
    }

    public final void startReceivePushMessage(final FTIMListener.FTIMAccountListener listener) {
        new AccountTask(new Supplier<Boolean>() {
            public final Boolean get() {
                // Writes the current push device token into the custom DEVICE_TOKEN field of the
                // user's own vCard; the task fails if the vCard cannot be loaded or saved.
                VCard vCard = loadVCard(null);
                if (vCard != null) {
                    try {
                        vCard.setField("DEVICE_TOKEN", FantasticPush.getInstance().getDeviceToken());
                        return saveVCard(vCard);
                    } catch (Exception e) {
                    }
                }
                return false;
            }
        }, listener).execute();
    }

    public final void stopReceivePushMessage(final FTIMListener.FTIMAccountListener listener) {
        new AccountTask(new Supplier<Boolean>() {
            public final Boolean get() {
                VCard vCard = loadVCard(null);
                if (vCard != null) {
                    try {
                        // Clears the same DEVICE_TOKEN field that startReceivePushMessage fills.
                        vCard.setField("DEVICE_TOKEN", null);
                        return saveVCard(vCard);
                    } catch (Exception e) {
                    }
                }
                return false;
            }
        }, listener).execute();
    }

    public final void updateNickname(final String nickname, final FTIMListener.FTIMAccountListener listener) {
        new AccountTask(new Supplier<Boolean>() {
            public final Boolean get() {
                return setNickname(nickname);
            }
        }, listener).execute();
    }

    public final void updateAvatar(final Bitmap bitmap, final FTIMListener.FTIMAccountListener listener) {
        new AccountTask(new Supplier<Boolean>() {
            public final Boolean get() {
                return setAvatar(bitmap);
            }
        }, listener).execute();
    }

    public final void getMyProfile(final FTIMListener.FTIMProfileListener listener) {
        new BackgroundTask<FTIMUser>(new Supplier<FTIMUser>() {
            public final FTIMUser get() {
                // A null id loads the user's own vCard, and loadProfile then fills the id from the
                // stored userID.
                return loadProfile(null);
            }
        }) {

            protected final void onPostExecute(FTIMUser profile) {
                super.onPostExecute(profile);
                if (listener != null) {
                    if (profile != null) {
                        listener.didGetProfile(profile);
                    } else {
                        listener.didFail();
                    }
                }
            }
        }.execute();
    }

    public final void getAvatar(final String userId, final FTIMListener.FTIMAvatarListener listener) {
        new BackgroundTask<Bitmap>(new Supplier<Bitmap>() {
            public final Bitmap get() {
                return loadAvatar(userId);
            }
        }) {

            protected final void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (listener != null) {
                    if (bitmap != null) {
                        listener.didGetAvatar(bitmap);
                    } else {
                        listener.didFail();
                    }
                }
            }
        }.execute();
    }

    final boolean setNickname(String nickname) {
        VCard vCard = loadVCard(null);
        if (vCard != null) {
            vCard.setNickName(nickname);
            try {
                return saveVCard(vCard);
            } catch (Exception e) {
            }
        }
        return false;
    }

    public final void getUnreadMessageCount(final FTIMListener.FTIMUnreadCountListener listener) {
        new BackgroundTask<Map<String, Integer>>(new Supplier<Map<String, Integer>>() {
            public final Map<String, Integer> get() {
                // Sending initial available presence makes the XMPP server deliver messages queued
                // while the user was offline; these arrive through the packet listener while this
                // task keeps the connection open.
                connection.sendPacket(new Presence(Presence.Type.available));
                int i = 0;
                // Keep waiting (up to five rounds) while incoming messages are still arriving
                while (i < 5) {
                    try {
                        Thread.sleep(3000);
                        if (isLoading()) {
                            setLoading(false);
                            i++;
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Counts come from the local store for the user given to setup, after the queued
                // messages have been stored.
                return messageStore.getUnreadCount(userID);
            }
        }) {

            protected final void onPostExecute(Map<String, Integer> counts) {
                super.onPostExecute(counts);
                if (listener != null) {
                    if (counts != null) {
                        listener.didGetUnreadCount(counts);
                    } else {
                        listener.didFail();
                    }
                }
            }
        }.execute();
    }

    final boolean setAvatar(Bitmap bitmap) {
        // A null bitmap or any failure while loading or saving yields false.
        VCard vCard = loadVCard(null);
        if (vCard != null) {
            try {
                Bitmap scaled;
                // If either side exceeds 60, the image is scaled to exactly 60x60 without keeping
                // its aspect ratio; for example 120x80 becomes 60x60. Smaller images are kept as
                // they are.
                if (bitmap.getWidth() > 60 || bitmap.getHeight() > 60) {
                    scaled = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
                } else {
                    scaled = bitmap;
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Encoded as JPEG at quality 70 before it is placed in the vCard.
                scaled.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                vCard.setAvatar(byteArrayOutputStream.toByteArray());
                vCard.save(connection);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    private VCard loadVCard(String userId) {
        VCard vCard;
        try {
            // The vCard IQ provider is registered on every call so VCard.load can parse the
            // server's reply.
            ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
            vCard = new VCard();
            // A null or empty id loads the logged-in user's own vCard; otherwise the contact's JID
            // is used.
            if (userId == null || userId.length() <= 0) {
                vCard.load(connection);
            } else {
                vCard.load(connection, JidUtils.toJid(userId));
            }
        } catch (Exception e) {
            // Any failure yields null, which callers treat as failure.
            vCard = null;
        }
        return vCard;
    }

    final Bitmap loadAvatar(String userId) {
        Bitmap bitmap = null;
        try {
            // A missing vCard or avatar throws here; the exception is caught and null is returned,
            // which getAvatar reports as didFail.
            byte[] avatar = loadVCard(userId).getAvatar();
            bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        } catch (Exception e) {
        }
        return bitmap;
    }

    final FTIMUser loadProfile(String userId) {
        FTIMUser profile = null;
        try {
            VCard vCard = loadVCard(userId);
            byte[] avatar = vCard.getAvatar();
            Bitmap photo = avatar != null ? BitmapFactory.decodeByteArray(avatar, 0, avatar.length) : null;
            FTIMUser user = new FTIMUser(userId, vCard.getNickName());
            user.setPhoto(photo);
            // The user's own profile is built with a null id, so the id from setup is filled in.
            if (userId == null) {
                user.setId(FantasticIMService.userID);
            }
            profile = user;
        } catch (Exception e) {
        }
        return profile;
    }

    public final void getAppUsers(final FTIMListener.FTIMAppUsersListener listener) {
        new BackgroundTask<List<FTIMUser>>(new Supplier<List<FTIMUser>>() {

            public final List<FTIMUser> get() {
                return loadAppUsers();
            }
        }) {

            @Override
            protected final void onPostExecute(List<FTIMUser> users) {
                super.onPostExecute(users);
                if (listener != null) {
                    if (users != null) {
                        listener.didGetAppUsers(users);
                    } else {
                        listener.didFail();
                    }
                }
            }
        }.execute();
    }

    /**
     * Returns only roster entries in the group named after the app code, each with its username
     * and roster display name. If the group is missing, the list is empty rather than null, so
     * getAppUsers still calls didGetAppUsers.
     */
    final List<FTIMUser> loadAppUsers() {
        List<FTIMUser> users = new ArrayList<FTIMUser>();
        RosterGroup rosterGroup = connection.getRosterGroup(Fantastic.getAppCode());
        if (rosterGroup != null) {
            for (RosterEntry rosterEntry : rosterGroup.getEntries()) {
                users.add(new FTIMUser(JidUtils.toUsername(rosterEntry.getUser()), rosterEntry.getName()));
            }
        }
        return users;
    }

    private boolean saveVCard(VCard vCard) {
        try {
            byte[] avatar = vCard.getAvatar();
            if (avatar != null) {
                vCard.setAvatar(avatar);
            }
            vCard.save(connection);
            return true;
        } catch (Exception e) {
            // Save errors are reported as false instead of being thrown.
            return false;
        }
    }

    public final IBinder onBind(Intent intent) {
        return binder;
    }

    final List<ChatMessage> getMessageHistory(String user, String chatUser, long since) {
        return messageStore.queryMessages(user, chatUser, since);
    }

    final void storeMessage(ChatMessage chatMessage) {
        messageStore.insert(chatMessage);
    }

    final void recordMessage(String user, String chatUser) {
        messageStore.addRecord(user, chatUser);
    }

    /**
     * Pass null when no chat is open so no incoming message is marked as current.
     */
    final void setCurrentChatUser(String userId) {
        currentChatUser = userId;
    }

    public final String getUserID() {
        return FantasticIMService.userID;
    }

    public final String getPassword() {
        return FantasticIMService.password;
    }

    private synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    private synchronized boolean isLoading() {
        return loading;
    }

    /**
     * Work to run on the background thread once the task has logged in.
     */
    interface Supplier<T> {
        T get();
    }

    /**
     * Subclasses override onPostExecute, which runs on the UI thread; a null result means the
     * request failed, including any exception during connect, login or the request itself.
     */
    class BackgroundTask<T> extends AsyncTask<Void, Void, T> {
        private Supplier<T> request;
        private FantasticIMService service = FantasticIMService.this;

        public BackgroundTask(Supplier<T> supplier) {
            this.request = supplier;
        }

        // Reconnects and logs in for each request, then disconnects again
        private T runTask() {
            T result = null;
            if (this.request != null) {
                try {
                    // Any existing connection is dropped before a fresh connect and login, and the
                    // finally block disconnects again. The connection is therefore open, and the
                    // packet listener receives messages, only while a task is running.
                    this.service.disconnect();
                    this.service.connect();
                    // Uses the same app-code prefix as login and the static credentials from
                    // setup.
                    this.service.connection.login(Fantastic.getAppCode() + "." + userID, password);
                    this.service.connection.isAuthenticated();
                    result = this.request.get();
                } catch (Exception e) {
                } finally {
                    this.service.disconnect();
                }
            }
            return result;
        }

        protected T doInBackground(Void... voids) {
            return runTask();
        }
    }

    /**
     * Turns a Boolean result into didSuccess or didFail(null); a null result means the task threw.
     */
    final class AccountTask extends BackgroundTask<Boolean> {
        private FTIMListener.FTIMAccountListener listener = null;

        protected final void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (listener != null) {
                if (success == null || !success) {
                    listener.didFail(null);
                } else {
                    listener.didSuccess();
                }
            }
        }

        public AccountTask(Supplier<Boolean> supplier, FTIMListener.FTIMAccountListener listener) {
            super(supplier);
            this.listener = listener;
        }
    }

    static class AccountRegistration extends ServerRequest {
        public AccountRegistration(String userId, String password, String name, Context context) {
            super(null);
            // The username gets the same app-code prefix used at login. The device token is null
            // until push registration has stored one.
            params.put("username", Fantastic.getAppCode() + "." + userId);
            params.put("password", password);
            params.put("name", name);
            params.put("key", Fantastic.getKey());
            params.put("appCode", Fantastic.getAppCode());
            params.put("deviceToken", FantasticPush.getInstance().getDeviceToken());
            params.put("deviceId", JidUtils.getDeviceId(context));
            params.put("devicePlatform", "Android");
            params.put("deviceType", android.os.Build.MODEL);
            params.put("deviceSystemVersion", android.os.Build.VERSION.RELEASE);
            params.put("deviceSystemLanguage", JidUtils.getLanguage(context));
        }

        protected final String getUrl() {
            return "https://im.vendor.example:8080/userRegistration";
        }

        protected final Map<String, Object> getParams(String str) {
            return null;
        }
    }

    /**
     * Returned by onBind so bound clients can call the service's package-level and public methods
     * directly.
     */
    public class FantasticIMServiceIBinder extends Binder {
        private FantasticIMService service = FantasticIMService.this;

        public FantasticIMServiceIBinder() {
        }

        public FantasticIMService getService() {
            return service;
        }
    }

}
