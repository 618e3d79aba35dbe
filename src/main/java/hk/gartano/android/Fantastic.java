package hk.gartano.android;

/**
 * Holds the app code and key that the app registers with, for the push and IM services.
 */
public final class Fantastic {

    private static String appCode = null;
    private static String key = null;

    private Fantastic() {
    }

    public static void setup(String appCode, String key) {
        Fantastic.appCode = appCode;
        Fantastic.key = key;
    }

    public static String getAppCode() {
        return appCode;
    }

    public static String getKey() {
        return key;
    }
}
