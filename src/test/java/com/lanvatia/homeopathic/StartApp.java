package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/**
 * The app's start on its host here (README: "Start the app"): the manifest's providers are made
 * (AppTestBase), the launcher activity is launched, the looper settles, and the screen is written
 * to target/screenshots/start.png with its texts printed. Not part of the test suite's name pattern.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(3000);
        Activity next = startNext(activity);
        if (next != null) {
            activity = next;
            settle(5000);
        }
        File png = screenshot(activity, "start");
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
        System.out.print(texts(activity.getWindow().getDecorView()));
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) System.out.print(texts(dialog.getWindow().getDecorView()));
    }
}
