/*
 * Shows a short message either as a Toast near the top centre of the screen or as a Snackbar on a
 * given view, with an integer flag choosing the length.
 */
package com.lanvatia.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class ToastMsg {

    public static void mToastMsg(Context context, String msg, int length) {
        // A length of 1 gives LENGTH_SHORT and any other value gives LENGTH_LONG. The toast sits
        // 50 px below the top edge.
        if (length == 1) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            toast.show();
        } else {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            toast.show();
        }
    }

    /**
     * The "Action" button has a null listener, so tapping it does nothing but close the Snackbar.
     */
    public static void mSnakMsg(View v, String msg, int length) {
        if (length == 1) {
            // Both branches use Snackbar.LENGTH_SHORT, so length does not change the duration.
            Snackbar.make(v, msg, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        } else {
            Snackbar.make(v, msg, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
        }
    }
}
