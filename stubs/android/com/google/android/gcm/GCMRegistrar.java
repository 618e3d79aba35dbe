/*
 * Stand-in for Google's GCM client library and the GCM service behind it, which are not served:
 * register() gives this device a fresh registration id, keeps it, and delivers it to the app as GCM
 * does, as a com.google.android.c2dm.intent.REGISTRATION broadcast carrying registration_id.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /** The id this device holds, empty before the first registration. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra(REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
