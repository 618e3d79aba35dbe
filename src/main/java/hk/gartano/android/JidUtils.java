package hk.gartano.android;

import android.content.Context;
import android.provider.Settings;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Turns a user id into its IM address, "appCode.userId@im.vendor.example", and back, and reads the
 * device facts that the SDK sends to its servers.
 */
final class JidUtils {

    static final String DOMAIN = "im.vendor.example";

    private JidUtils() {
    }

    static String toJid(String userId) {
        return Fantastic.getAppCode() + "." + userId + "@" + DOMAIN;
    }

    static String toUsername(String jid) {
        if (jid == null) {
            return null;
        }
        String name = StringUtils.parseName(jid);
        String prefix = Fantastic.getAppCode() + ".";
        return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    }

    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
