package com.lanvatia.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class GetDetails {

    /**
     * The device's Android id (Settings.Secure.ANDROID_ID), sent to the server as the IMEI.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device maker as Build.MANUFACTURER gives it, e.g. "Xiaomi".
     */
    public static String getMANUFACTURER() {
        return Build.MANUFACTURER;
    }
}
