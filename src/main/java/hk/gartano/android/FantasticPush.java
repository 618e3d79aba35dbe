package hk.gartano.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

public final class FantasticPush {

    private String senderId;
    private String deviceToken;
    private static FantasticPush instance = null;

    private FantasticPush() {
        super();
        senderId = null;
        deviceToken = null;
    }

    public static synchronized FantasticPush getInstance() {
        if (instance == null) {
            instance = new FantasticPush();
        }
        return instance;
    }

    public final void registerDeviceToken(Context appContext, String deviceToken) {
        if (deviceToken != null && deviceToken.length() > 0) {
            senderId = deviceToken;
            String registrationId = GCMRegistrar.getRegistrationId(appContext);
            if (registrationId == null || registrationId.length() <= 0) {
                GCMRegistrar.register(appContext.getApplicationContext(), new String[] { deviceToken });
            } else {
                this.deviceToken = registrationId;
                registerWithServer(appContext);
            }
        }
    }

    public final String getDeviceToken() {
        return deviceToken;
    }

    final void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    final String getSenderId() {
        return senderId;
    }

    public static String extractGCMMessage(Intent intent) {
        String str;
        String string = intent.getStringExtra("payload");
        try {
            str = new JSONObject(string).getJSONObject("data").getString("alert");
        } catch (Exception e) {
            str = null;
        }
        return str;
    }

    static void registerWithServer(Context context) {
        new PushRegistrationTask(context).execute();
    }

    static final class PushRegistrationTask extends ServerRequest {

        public PushRegistrationTask(Context context) {
            super(null);
            params.put("deviceToken", FantasticPush.getInstance().getDeviceToken());
            params.put("deviceId", JidUtils.getDeviceId(context));
            params.put("devicePlatform", "Android");
            params.put("deviceType", android.os.Build.MODEL);
            params.put("deviceSystemVersion", android.os.Build.VERSION.RELEASE);
            params.put("deviceSystemLanguage", JidUtils.getLanguage(context));
            params.put("appCode", Fantastic.getAppCode());
            params.put("key", Fantastic.getKey());
        }

        protected final String getUrl() {
            return "https://push.vendor.example:8080/deviceRegistration";
        }

        protected final void onPostExecute(String str) {
            super.onPostExecute(str);
            if (str != null && str.equals("OK")) {
                Log.d("PushSdk", "[PushSDK ] Push server registration success! Device Token => " + FantasticPush.getInstance().getDeviceToken());
            }
        }
    }

}
