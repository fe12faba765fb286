// Stand-in for the device-id/analytics SDK's UMConfigure, which no registry serves: it only makes
// an id for this install once (kept in prefs) and hands it back. Nothing is sent anywhere.
package com.umeng.commonsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UMConfigure {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("umeng_stub", Context.MODE_PRIVATE);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getString("umid", null) == null) {
            prefs.edit().putString("umid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public static String getUMIDString(Context context) {
        return prefs(context).getString("umid", null);
    }
}
