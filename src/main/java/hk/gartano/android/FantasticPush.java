/*
 * Holds, as a lazily created singleton, the GCM sender id and the device token used for push
 * messages. registerDeviceToken either asks GCM for a registration id when none is cached, or
 * takes the cached id as the token and reports it to the push server through PushRegistrationTask.
 * The token is otherwise set through the package-level setter, and extractGCMMessage pulls the
 * alert text out of a received push intent.
 */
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

    public final void registerDeviceToken(Context appContext, String senderId) {
        // A null or empty sender id is ignored.
        if (senderId != null && senderId.length() > 0) {
            this.senderId = senderId;
            String registrationId = GCMRegistrar.getRegistrationId(appContext);
            if (registrationId == null || registrationId.length() <= 0) {
                // Registration completes asynchronously, so the token stays null here until
                // setDeviceToken is called, and the server is not contacted on this path.
                GCMRegistrar.register(appContext.getApplicationContext(), new String[] { senderId });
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
        String alert;
        String payload = intent.getStringExtra("payload");
        try {
            // Expects the payload extra to be JSON shaped like {"data":{"alert":"..."}}; a missing
            // extra, invalid JSON or a missing key yields null.
            alert = new JSONObject(payload).getJSONObject("data").getString("alert");
        } catch (Exception e) {
            alert = null;
        }
        return alert;
    }

    static void registerWithServer(Context context) {
        new PushRegistrationTask(context).execute();
    }

    static final class PushRegistrationTask extends ServerRequest {

        public PushRegistrationTask(Context context) {
            super(null);
            // The token is read from the singleton when the task is constructed.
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

        protected final void onPostExecute(String reply) {
            super.onPostExecute(reply);
            // Only success is logged; any other reply is silently ignored.
            if (reply != null && reply.equals("OK")) {
                Log.d("PushSdk", "[PushSDK ] Push server registration success! Device Token => " + FantasticPush.getInstance().getDeviceToken());
            }
        }
    }

}
