package com.lanvatia.homeopathic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.lanvatia.videocall.SignalingClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * What Android does at app start and Robolectric does not (the manifest's content providers),
 * plus waiting for the app's background work and reading the clinic server replacement's state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lanvatia.homeopathic.com.squareup.picasso");
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void clearSingletons() throws Exception {
        Field f = Picasso.class.getDeclaredField("singleton");
        f.setAccessible(true);
        Picasso old = (Picasso) f.get(null);
        f.set(null, null);
        if (old != null) old.shutdown();
        FirebaseApp.clearInstancesForTest();
        try { SignalingClient.get().destroy(); } catch (Exception ignored) { }  // a call left open leaves its room
    }

    /** Runs the main looper (fake clock too) until the condition holds; false after the timeout. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets background work and the looper settle for the given time. */
    public static void settle(long millis) throws Exception {
        waitFor(() -> false, millis);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The activity that the given one started last, created and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** A PNG of the activity (and a dialog showing over it) in target/screenshots. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate(Math.max(0, (decor.getWidth() - d.getWidth()) / 2f), Math.max(0, (decor.getHeight() - d.getHeight()) / 2f));
            d.draw(canvas);
            canvas.restore();
        }
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    /** Every text shown in the view tree, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                sb.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) view;
                for (int i = 0; i < g.getChildCount(); i++) sb.append(texts(g.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The clinic server replacement's whole stored state. */
    public static JSONObject serverState() throws Exception {
        return new JSONObject(call("GET", "__state"));
    }

    /** Puts the clinic server replacement back to its seed. */
    public static void resetServer() throws Exception {
        call("POST", "__reset");
    }

    static String call(String method, String path) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://clinic.example/" + path).openConnection();
        c.setRequestMethod(method);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(new byte[0]); }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) bos.write(b, 0, n);
            return bos.toString("UTF-8");
        }
    }
}
