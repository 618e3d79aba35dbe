/*
 * Handles GCM broadcasts in two ways. A registration broadcast that carries an id stores it in
 * FantasticPush and then registers with the server. Any other broadcast is passed to
 * FantasticPush.extractGCMMessage, and a non-null alert becomes a notification that launches the
 * app.
 */
package hk.gartano.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes GCM's broadcasts: a registration id goes to FantasticPush and on to the push server, and a
 * push message's alert text is posted as a notification that opens the app.
 */
public class GCMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            // A registration broadcast without an id is dropped. It still returns early, so it is
            // never treated as a message.
            if (registrationId != null) {
                FantasticPush.getInstance().setDeviceToken(registrationId);
                FantasticPush.registerWithServer(context);
            }
            return;
        }
        String alert = FantasticPush.extractGCMMessage(intent);
        if (alert != null) {
            // The notification uses the app's own launcher intent, icon and label.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setContentText(alert)
                    .setContentIntent(PendingIntent.getActivity(context, 0, launch, 0))
                    .setAutoCancel(true).build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(alert.hashCode(), notification);
        }
    }
}
