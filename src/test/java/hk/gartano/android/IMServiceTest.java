/*
 * Tests FantasticIMService against the HTTPS and XMPP servers that VendorServer starts. Before
 * each test, Fantastic.setup sets app code "im" and a fresh service is bound. Each asynchronous
 * call reports to an Answer, whose get runs the main looper through PushTest.await until a
 * callback arrives. On the server, a user id gets the app code as a prefix, so "ann" becomes
 * "im.ann", as the duplicate message and serverVCard's login show. A name can be created only
 * once, so each test uses names of its own.
 */
package hk.gartano.android;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static hk.gartano.android.PushTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {
    private FantasticIMService service;

    /** Hears every listener's answer; value is what came back, or "failed: reason". */
    static class Answer implements FTIMListener.FTIMAccountListener, FTIMListener.FTIMProfileListener,
            FTIMListener.FTIMAvatarListener, FTIMListener.FTIMUnreadCountListener,
            FTIMListener.FTIMAppUsersListener {
        /**
         * Holds the last callback's result: "OK", a failure text, a user, a bitmap, a count map or
         * a user list.
         */
        Object value;
        boolean done;

        private void answer(Object value) {
            this.value = value;
            done = true;
        }

        /**
         * Waits at most 30 seconds, as await allows, and then fails with "timed out".
         */
        Object get() throws Exception {
            await(() -> done);
            return value;
        }

        public void didSuccess() {
            answer("OK");
        }

        public void didFail(String reason) {
            answer("failed: " + reason);
        }

        public void didFail() {
            answer("failed");
        }

        public void didGetProfile(FTIMUser user) {
            answer(user);
        }

        public void didGetAvatar(Bitmap avatar) {
            answer(avatar);
        }

        public void didGetUnreadCount(Map<String, Integer> counts) {
            answer(counts);
        }

        public void didGetAppUsers(List<FTIMUser> users) {
            answer(users);
        }
    }

    @Before
    public void bind() {
        Fantastic.setup("im", "key");
        FantasticIMService created = Robolectric.buildService(FantasticIMService.class).create().get();
        // The binder returned by onBind gives back the service it belongs to, which is what the
        // tests call.
        service = ((FantasticIMService.FantasticIMServiceIBinder) created.onBind(new Intent())).getService();
    }

    private void create(String user, String name) throws Exception {
        Answer answer = new Answer();
        service.createAccount(user, "secret", name, answer);
        assertEquals("OK", answer.get());
    }

    /**
     * Logs in to the server directly as "im." plus the user and loads that user's own vCard, so
     * the test sees what the service stored there.
     */
    private VCard serverVCard(String user) throws Exception {
        ChatConnection connection = new ChatConnection();
        connection.connect();
        connection.login("im." + user, "secret");
        VCard vCard = new VCard();
        vCard.load(connection);
        connection.disconnect();
        return vCard;
    }

    @Test
    public void accountIsCreatedOnce() throws Exception {
        create("ann", "Ann");
        Answer again = new Answer();
        service.createAccount("ann", "secret", "Ann", again);
        assertEquals("failed: User im.ann exists already", again.get());
    }

    @Test
    public void profileShowsNewNicknameAndAvatar() throws Exception {
        create("bob", "Bob");
        // A wrong password makes getMyProfile report through the no-argument didFail, which gives
        // plain "failed".
        service.setup("bob", "wrong");
        Answer refused = new Answer();
        service.getMyProfile(refused);
        assertEquals("failed", refused.get());

        service.setup("bob", "secret");
        Answer nickname = new Answer();
        service.updateNickname("Bobby", nickname);
        assertEquals("OK", nickname.get());
        Answer avatar = new Answer();
        // The 120x90 upload comes back 60 wide in the profile and 60 high from getAvatar, so the
        // avatar is resized on the way.
        service.updateAvatar(Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888), avatar);
        assertEquals("OK", avatar.get());

        Answer profile = new Answer();
        service.getMyProfile(profile);
        FTIMUser me = (FTIMUser) profile.get();
        assertEquals("bob", me.getId());
        assertEquals("Bobby", me.getName());
        assertEquals(60, me.getPhoto().getWidth());
        Answer photo = new Answer();
        service.getAvatar("bob", photo);
        assertEquals(60, ((Bitmap) photo.get()).getHeight());
        Answer nobody = new Answer();
        // Asking for a user that does not exist fails instead of giving an empty picture.
        service.getAvatar("nobody", nobody);
        assertEquals("failed", nobody.get());
    }

    @Test
    public void appUsersListsTheOthersOfTheApp() throws Exception {
        create("cat", "Cat");
        create("dan", "Dan");
        service.setup("cat", "secret");
        Answer users = new Answer();
        service.getAppUsers(users);
        // anyMatch is used because the list can also hold users of app "im" registered by other
        // tests, such as ann and bob.
        assertTrue(((List<?>) users.get()).stream().anyMatch(
                user -> "dan".equals(((FTIMUser) user).getId()) && "Dan".equals(((FTIMUser) user).getName())));
    }

    @Test
    public void pushSwitchSetsAndClearsTheDeviceToken() throws Exception {
        create("gus", "Gus");
        service.setup("gus", "secret");
        // The token set on FantasticPush is what startReceivePushMessage writes to the
        // DEVICE_TOKEN vCard field; stopping removes that field.
        FantasticPush.getInstance().setDeviceToken("token-1");
        Answer start = new Answer();
        service.startReceivePushMessage(start);
        assertEquals("OK", start.get());
        assertEquals("token-1", serverVCard("gus").getField("DEVICE_TOKEN"));

        Answer stop = new Answer();
        service.stopReceivePushMessage(stop);
        assertEquals("OK", stop.get());
        assertNull(serverVCard("gus").getField("DEVICE_TOKEN"));
    }

    @Test
    public void messagesSentWhileOfflineAreCountedPerSender() throws Exception {
        create("eve", "Eve");
        create("fay", "Fay");
        // eve is not logged in while fay sends, so the server keeps both messages offline, and
        // eve's count then shows 2 from fay.
        service.connect();
        service.login("fay", "secret");
        service.sendMessage("eve", "Lunch?");
        service.sendMessage("eve", "At one");
        Thread.sleep(1000); // lets the server take the messages in before fay leaves
        service.disconnect();

        service.setup("eve", "secret");
        Answer unread = new Answer();
        service.getUnreadMessageCount(unread);
        assertEquals(Map.of("fay", 2), unread.get());
    }
}
