package com.lanvatia.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class GetResources {

    /**
     * The colour value of resource id, on every API level.
     */
    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
