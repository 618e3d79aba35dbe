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

    private final FantasticIMServiceIBinder binder;
    private boolean loading;
    ChatConnection connection;
    private MessageStore messageStore;
    private String currentChatUser;
    private static String userID = null;
    private static String password = null;
    private PacketListener packetListener;

    public FantasticIMService() {
        super();
        binder = new FantasticIMServiceIBinder();
        connection = null;
        messageStore = null;
        currentChatUser = null;
        packetListener = new PacketListener() {

            public final void processPacket(Packet stanza) {
                Message message = (Message) stanza;
                String fromUserId = JidUtils.toUsername(StringUtils.parseBareAddress(message.getFrom()));
                String toUserId = JidUtils.toUsername(StringUtils.parseBareAddress(message.getTo()));
                if (message.getBody() != null) {
                    FantasticIMService.this.setLoading(true);
                    boolean isCurrentChat = currentChatUser != null && currentChatUser.equals(fromUserId);
                    DelayInformation delayInformation;
                    Date date;
                    try {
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
                    String currentUser = JidUtils.toUsername(StringUtils.parseBareAddress(connection.getUser()));
                    ChatMessage chatMessage = new ChatMessage(
                            currentUser,
                            fromUserId,
                            toUserId,
                            message.getBody(),
                            date,
                            isCurrentChat
                    );
                    storeMessage(chatMessage);
                }
            }
        };
    }

    public final void onCreate() {
        super.onCreate();
        ProviderManager.getInstance().addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
        connection = new ChatConnection();
        messageStore = new MessageStore(this);
    }

    public final void onDestroy() {
        disconnect();
        messageStore.close();
        super.onDestroy();
    }

    final void connect() throws XMPPException {
        connection.connect();
        if (connection.isConnected()) {
            connection.addPacketListener(packetListener, new MessageTypeFilter(Message.Type.chat));
        }
    }

    final void disconnect() {
        try {
            connection.disconnect();
        } catch (Exception e) {
        }
    }

    final void login(String username, String password) throws XMPPException {
        username = new StringBuilder(String.valueOf(Fantastic.getAppCode())).append(".").append(username).toString();
        connection.login(username, password);
        connection.isAuthenticated();
    }

    final void sendMessage(String to, String body) {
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

    public final void createAccount(String str, String str2, String str3, final FTIMListener.FTIMAccountListener fTIMAccountListener) {
        new AccountRegistration(str, str2, str3, this) {

            protected final void onPostExecute(String str) {
                if (fTIMAccountListener != null) {
                    if (str == null || !str.equals("OK")) {
                        fTIMAccountListener.didFail(str);
                    } else {
                        fTIMAccountListener.didSuccess();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    public final void setup(String userID, String password) {
        FantasticIMService.userID = userID;
        FantasticIMService.password = password;
    }

    public final void startReceivePushMessage(final FTIMListener.FTIMAccountListener fTIMAccountListener) {
        new AccountTask(new Supplier<Boolean>() {
            public final Boolean get() {
                VCard loadVCard = FantasticIMService.this.loadVCard(null);
                if (loadVCard != null) {
                    try {
                        loadVCard.setField("DEVICE_TOKEN", FantasticPush.getInstance().getDeviceToken());
                        return FantasticIMService.this.saveVCard(loadVCard);
                    } catch (Exception e) {
                    }
                }
                return false;
            }
        }, fTIMAccountListener).execute(new Void[0]);
    }

    public final void stopReceivePushMessage(final FTIMListener.FTIMAccountListener fTIMAccountListener) {
        new AccountTask(new Supplier<Boolean>() {
            public final Boolean get() {
                VCard loadVCard = FantasticIMService.this.loadVCard(null);
                if (loadVCard != null) {
                    try {
                        loadVCard.setField("DEVICE_TOKEN", null);
                        return FantasticIMService.this.saveVCard(loadVCard);
                    } catch (Exception e) {
                    }
                }
                return false;
            }
        }, fTIMAccountListener).execute(new Void[0]);
    }

    public final void updateNickname(final String str, final FTIMListener.FTIMAccountListener fTIMAccountListener) {
        new AccountTask(new Supplier<Boolean>() {
            public final Boolean get() {
                return FantasticIMService.this.setNickname(str);
            }
        }, fTIMAccountListener).execute(new Void[0]);
    }

    public final void updateAvatar(final Bitmap bitmap, final FTIMListener.FTIMAccountListener fTIMAccountListener) {
        new AccountTask(new Supplier<Boolean>() {
            public final Boolean get() {
                return FantasticIMService.this.setAvatar(bitmap);
            }
        }, fTIMAccountListener).execute(new Void[0]);
    }

    public final void getMyProfile(final FTIMListener.FTIMProfileListener fTIMProfileListener) {
        new BackgroundTask<FTIMUser>(new Supplier<FTIMUser>() {
            public final FTIMUser get() {
                return FantasticIMService.this.loadProfile(null);
            }
        }) {

            protected final void onPostExecute(FTIMUser fTIMUser) {
                super.onPostExecute(fTIMUser);
                if (fTIMProfileListener != null) {
                    if (fTIMUser != null) {
                        fTIMProfileListener.didGetProfile(fTIMUser);
                    } else {
                        fTIMProfileListener.didFail();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    public final void getAvatar(final String userId, final FTIMListener.FTIMAvatarListener fTIMAvatarListener) {
        new BackgroundTask<Bitmap>(new Supplier<Bitmap>() {
            public final Bitmap get() {
                return FantasticIMService.this.loadAvatar(userId);
            }
        }) {

            protected final void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (fTIMAvatarListener != null) {
                    if (bitmap != null) {
                        fTIMAvatarListener.didGetAvatar(bitmap);
                    } else {
                        fTIMAvatarListener.didFail();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    final boolean setNickname(String str) {
        VCard loadVCard = loadVCard(null);
        if (loadVCard != null) {
            loadVCard.setNickName(str);
            try {
                return saveVCard(loadVCard);
            } catch (Exception e) {
            }
        }
        return false;
    }

    public final void getUnreadMessageCount(final FTIMListener.FTIMUnreadCountListener fTIMUnreadCountListener) {
        new BackgroundTask<Map<String, Integer>>(new Supplier<Map<String, Integer>>() {
            public final Map<String, Integer> get() {
                Presence presence = new Presence(Presence.Type.available);
                FantasticIMService.this.connection.sendPacket(presence);
                int i = 0;
                // Keep waiting (up to five rounds) while incoming messages are still arriving
                while (i < 5) {
                    try {
                        Thread.sleep(3000);
                        if (FantasticIMService.this.isLoading()) {
                            FantasticIMService.this.setLoading(false);
                            i++;
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                String f = FantasticIMService.userID;
                return FantasticIMService.this.messageStore.getUnreadCount(f);
            }
        }) {

            protected final void onPostExecute(Map<String, Integer> map) {
                super.onPostExecute(map);
                if (fTIMUnreadCountListener != null) {
                    if (map != null) {
                        fTIMUnreadCountListener.didGetUnreadCount(map);
                    } else {
                        fTIMUnreadCountListener.didFail();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    final boolean setAvatar(Bitmap bitmap) {
        VCard loadVCard = loadVCard(null);
        if (loadVCard != null) {
            try {
                Bitmap createScaledBitmap;
                if (bitmap.getWidth() > 60 || bitmap.getHeight() > 60) {
                    createScaledBitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
                } else {
                    createScaledBitmap = bitmap;
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                createScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                loadVCard.setAvatar(byteArrayOutputStream.toByteArray());
                loadVCard.save(connection);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    private VCard loadVCard(String str) {
        VCard vCard;
        try {
            ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
            vCard = new VCard();
            if (str == null || str.length() <= 0) {
                vCard.load(connection);
            } else {
                vCard.load(connection, JidUtils.toJid(str));
            }
        } catch (Exception e) {
            vCard = null;
        }
        return vCard;
    }

    final Bitmap loadAvatar(String str) {
        Bitmap bitmap = null;
        try {
            byte[] avatar = loadVCard(str).getAvatar();
            bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        } catch (Exception e) {
        }
        return bitmap;
    }

    final FTIMUser loadProfile(String str) {
        FTIMUser fTIMUser = null;
        try {
            VCard loadVCard = loadVCard(str);
            byte[] avatar = loadVCard.getAvatar();
            Bitmap decodeByteArray = avatar != null ? BitmapFactory.decodeByteArray(avatar, 0, avatar.length) : null;
            FTIMUser user = new FTIMUser(str, loadVCard.getNickName());
            user.setPhoto(decodeByteArray);
            if (str == null) {
                user.setId(FantasticIMService.userID);
                fTIMUser = user;
            } else {
                fTIMUser = user;
            }
        } catch (Exception e) {
        }
        return fTIMUser;
    }

    public final void getAppUsers(final FTIMListener.FTIMAppUsersListener fTIMAppUsersListener) {
        new BackgroundTask<List<FTIMUser>>(new Supplier<List<FTIMUser>>() {

            public final List<FTIMUser> get() {
                return FantasticIMService.this.loadAppUsers();
            }
        }) {

            @Override
            protected final void onPostExecute(List<FTIMUser> list) {
                super.onPostExecute(list);
                if (fTIMAppUsersListener != null) {
                    if (list != null) {
                        fTIMAppUsersListener.didGetAppUsers(list);
                    } else {
                        fTIMAppUsersListener.didFail();
                    }
                }
            }
        }.execute(new Void[0]);
    }

    final List<FTIMUser> loadAppUsers() {
        ArrayList arrayList = new ArrayList();
        RosterGroup rosterGroup = connection.getRosterGroup(Fantastic.getAppCode());
        if (rosterGroup != null) {
            for (RosterEntry rosterEntry : rosterGroup.getEntries()) {
                arrayList.add(new FTIMUser(JidUtils.toUsername(rosterEntry.getUser()), rosterEntry.getName()));
            }
        }
        return arrayList;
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
            return false;
        }
    }

    public final IBinder onBind(Intent intent) {
        return binder;
    }

    final List<ChatMessage> getMessageHistory(String str, String str2, long j) {
        return messageStore.queryMessages(str, str2, j);
    }

    final void storeMessage(ChatMessage chatMessage) {
        messageStore.insert(chatMessage);
    }

    final void recordMessage(String str, String str2) {
        messageStore.addRecord(str, str2);
    }

    final void setCurrentChatUser(String str) {
        currentChatUser = str;
    }

    public final String getUserID() {
        return FantasticIMService.userID;
    }

    public final String getPassword() {
        return FantasticIMService.password;
    }

    private synchronized void setLoading(boolean z) {
        loading = z;
    }

    private synchronized boolean isLoading() {
        return loading;
    }

    interface Supplier<T> {
        T get();
    }

    class BackgroundTask<T> extends AsyncTask<Void, Void, T> {
        private Supplier<T> request;
        private FantasticIMService service = FantasticIMService.this;

        public BackgroundTask(Supplier<T> supplier) {
            this.request = supplier;
        }

        // Reconnects and logs in for each request, then disconnects again
        private T runTask() {
            T t2 = null;
            if (this.request != null) {
                try {
                    this.service.disconnect();
                    this.service.connect();
                    String userID = FantasticIMService.userID;
                    String password = FantasticIMService.password;
                    this.service.connection.login(new StringBuilder(String.valueOf(Fantastic.getAppCode())).append(".").append(userID).toString(), password);
                    this.service.connection.isAuthenticated();
                    t2 = this.request.get();
                } catch (Exception e) {
                } finally {
                    this.service.disconnect();
                }
            }
            return t2;
        }

        protected T doInBackground(Void... voids) {
            return runTask();
        }
    }

    final class AccountTask extends BackgroundTask<Boolean> {
        private FTIMListener.FTIMAccountListener listener = null;

        protected final void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            if (listener != null) {
                if (bool == null || !bool) {
                    listener.didFail(null);
                } else {
                    listener.didSuccess();
                }
            }
        }

        public AccountTask(Supplier<Boolean> supplier, FTIMListener.FTIMAccountListener fTIMAccountListener) {
            super(supplier);
            listener = fTIMAccountListener;
        }
    }

    static class AccountRegistration extends ServerRequest {
        public AccountRegistration(String userId, String password, String name, Context context) {
            super(null);
            String aplClient = new StringBuilder(String.valueOf(Fantastic.getAppCode())).append(".").append(userId).toString();
            params.put("username", aplClient);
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

    public class FantasticIMServiceIBinder extends Binder {
        private FantasticIMService service = FantasticIMService.this;

        public FantasticIMServiceIBinder() {
        }

        public FantasticIMService getService() {
            return service;
        }
    }

}
