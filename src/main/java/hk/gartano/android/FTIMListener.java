package hk.gartano.android;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

/**
 * The listeners that callers hand to FantasticIMService; each call answers on the main thread.
 */
public interface FTIMListener {

    interface FTIMAccountListener {
        void didSuccess();

        void didFail(String reason);
    }

    interface FTIMProfileListener {
        void didGetProfile(FTIMUser user);

        void didFail();
    }

    interface FTIMAvatarListener {
        void didGetAvatar(Bitmap avatar);

        void didFail();
    }

    interface FTIMUnreadCountListener {
        /** @param counts unread messages per sender */
        void didGetUnreadCount(Map<String, Integer> counts);

        void didFail();
    }

    interface FTIMAppUsersListener {
        void didGetAppUsers(List<FTIMUser> users);

        void didFail();
    }
}
