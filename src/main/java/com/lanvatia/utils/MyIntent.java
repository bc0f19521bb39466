package com.lanvatia.utils;

import android.app.Activity;
import android.content.Intent;

public class MyIntent {

    /**
     * Opens screen cls from activity; activity stays in the back stack.
     */
    public static void Goto(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }
}
