/*
 * Tests the push side: GCM registration when ListTask is launched, posting the device token,
 * refusing a registration with no token, and notifying on push messages. await checks its
 * condition every 50 ms, idling the main looper between checks, and fails after 30 seconds;
 * IMServiceTest shares it. posted looks for a PushSdk log line ending with the token.
 * registrationBroadcasts counts the REGISTRATION broadcasts sent so far.
 */
package hk.gartano.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import dordario.remember_me.ListTask;
import dordario.remember_me.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Runs the main looper until done says so; background tasks hand their results to it. */
    static void await(Callable<Boolean> done) throws Exception {
        // A 30 second deadline; past it, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Idling runs the results that background tasks handed to the main looper, which may
            // make done true on the next check.
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean posted(String token) {
        return ShadowLog.getLogsForTag("PushSdk").stream()
                .anyMatch(log -> log.msg.endsWith("Device Token => " + token));
    }

    private static int registrationBroadcasts() {
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
                .count();
    }

    @Test
    public void launchRegistersWithGcmOnceThenPostsTheStoredId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ListTask first = Robolectric.buildActivity(ListTask.class).setup().get();
        final String id = GCMRegistrar.getRegistrationId(context);
        // A stored, non-empty id shows that the first launch registered during setup.
        assertTrue(id.length() > 0);
        await(() -> posted(id));
        View banner = ((ViewGroup) first.findViewById(R.id.ad_layout)).getChildAt(0);
        assertTrue(banner instanceof FTUIBannerAdView && banner.isShown());

        // Clearing the log means the next await can pass only on a post made by the second launch.
        ShadowLog.clear();
        Robolectric.buildActivity(ListTask.class).setup();
        await(() -> posted(id));
        assertEquals(id, GCMRegistrar.getRegistrationId(context));
        // One broadcast over both launches means the second launch reuses the stored id, though it
        // still posts it.
        assertEquals(1, registrationBroadcasts());
    }

    @Test
    public void noSenderIdAsksNothingAndAMissingFieldIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty sender id sends no registration broadcast.
        FantasticPush.getInstance().registerDeviceToken(context, "");
        ShadowLooper.idleMainLooper();
        assertEquals(0, registrationBroadcasts());

        Fantastic.setup("app", "key");
        // With no token, the registration task's result is the missing-field text, read by
        // blocking on the AsyncTask's get.
        FantasticPush.getInstance().setDeviceToken(null);
        assertEquals("Missing field: deviceToken",
                new FantasticPush.PushRegistrationTask(context).execute().get());
    }

    @Test
    public void pushMessageAlertIsNotified() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        // The same intent is reused, and putExtra replaces its payload. A payload without "alert"
        // gives no notification, while one with "alert" gives one.
        context.sendBroadcast(message.putExtra("payload", "{\"data\":{}}"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications.size());

        context.sendBroadcast(message.putExtra("payload", "{\"data\":{\"alert\":\"Sale today\"}}"));
        ShadowLooper.idleMainLooper();
        // The alert text becomes the notification's content text.
        assertEquals("Sale today", shadowOf(notifications.getAllNotifications().get(0)).getContentText());
    }
}
