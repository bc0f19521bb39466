/*
 * Uses the image, folder and mobile-number utils the way their callers do, inside the app's
 * activity named Test, which is built fresh before each test. One test opens the image picker and
 * follows its Gallery and Camera tiles to the intents they start. The other stores a bitmap in
 * both formats, loads round, curved and remote images into views and checks their pixels, and then
 * checks the folder paths and checkMobile. The helpers find a tile by its label, read a pixel from
 * a view's bitmap and read a file's first two bytes as hex.
 */
package com.lanvatia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvatia.homeopathic.AppTestBase;
import com.lanvatia.homeopathic.R;
import com.lanvatia.homeopathic.Test;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;

/** J23: the utils as their callers use them (image picker, image loading and storing, folders, mobile numbers). */
public class UtilsJobTest extends AppTestBase {

    Test screen;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(Test.class).setup().get();
    }

    /**
     * Depth-first search for a TextView whose text equals label; it returns that view's parent,
     * the clickable tile, or null when no text matches.
     */
    static View tile(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (View) v.getParent();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = tile(((ViewGroup) v).getChildAt(i), label);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Gives 0 when the view has no bitmap drawable yet, which matches none of the colours waited
     * for, so waitFor keeps polling.
     */
    static int pixel(ImageView v, int x, int y) {
        Drawable d = v.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(x, y) : 0;
    }

    /**
     * Each byte is written as hex without zero padding; PNG files start with 89 50 and JPEG files
     * with ff d8.
     */
    static String magic(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return Integer.toHexString(in.read()) + Integer.toHexString(in.read());
        }
    }

    @org.junit.Test
    public void pickerTilesStartGalleryAndCamera() throws Exception {
        ShadowActivity sa = shadowOf(screen);
        // Registers a camera activity with the shadow package manager so that the capture intent
        // resolves.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The public Pictures folder is created so that the camera's output file can be made
        // there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

        MyImagePicker.Pick(screen, R.drawable.play_icon, R.drawable.file_icon);
        Dialog picker = latestDialog();
        settle(200);
        screenshot(screen, "utils_image_picker");
        tile(picker.getWindow().getDecorView(), "Gallery").performClick();
        ShadowActivity.IntentForResult gallery = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery pick uses the GALLERY request code and closes the picker.
        assertEquals(MyImagePicker.GALLERY, gallery.requestCode);
        assertTrue(!picker.isShowing());

        MyImagePicker.Pick(screen, R.drawable.play_icon, R.drawable.file_icon);
        tile(latestDialog().getWindow().getDecorView(), "Camera").performClick();
        ShadowActivity.IntentForResult cam = sa.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        assertEquals(MyImagePicker.CAMERA, cam.requestCode);
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The EXTRA_OUTPUT path must equal the path that saveImage() returns, and the file must
        // already exist.
        assertEquals(MyImagePicker.saveImage(), out.getPath());
        assertTrue(new File(out.getPath()).exists());
    }

    @org.junit.Test
    public void storeAndSetImagesFoldersAndMobiles() throws Exception {
        Bitmap green = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // The same bitmap is stored under both extensions in the hidden image folder, and the
        // first two bytes show that each file is written in the format its extension names.
        assertTrue(StoreImageFromBitmap1.storeImage(screen, green, "/Team/1.png"));
        assertTrue(StoreImageFromBitmap1.storeImage(screen, green, "/Team/1.jpg"));
        String hide = URLString.getImageHidePath(screen);
        assertEquals("8950", magic(hide + "/Team/1.png"));
        assertEquals("ffd8", magic(hide + "/Team/1.jpg"));

        // A stored copy is used (rounded); else the picture comes from the clinic's host.
        ImageView local = new ImageView(screen), remote = new ImageView(screen);
        screen.addContentView(local, new ViewGroup.LayoutParams(100, 100));
        settle(100);
        // The full URL resolves to the copy stored above, so the local view turns green, while the
        // remote view gets the server's picture, which has a fixed colour.
        SetImage.setRoundImage(screen, "https://clinic.example//Team/1.png", local, R.drawable.logo);
        SetImage.setImage(screen, "/Banner/2.png", remote, R.drawable.logo);
        assertTrue(waitFor(() -> pixel(local, 50, 50) == Color.GREEN && pixel(remote, 5, 5) == Color.rgb(0x15, 0x65, 0xC0), 15000));
        // The corner pixel of the rounded image must be fully transparent.
        assertEquals("rounded corner", 0, Color.alpha(pixel(local, 1, 1)));
        ImageView curved = new ImageView(screen); // the same picture with small corners
        screen.addContentView(curved, new ViewGroup.LayoutParams(100, 100));
        settle(100);
        SetImage.setCurvImage(screen, "https://clinic.example//Team/1.png", curved, R.drawable.logo);
        // At 8,8 the curved image is already green, so its corners are smaller than the rounded
        // image's.
        assertTrue(waitFor(() -> pixel(curved, 8, 8) == Color.GREEN, 15000));
        screenshot(screen, "utils_set_image");

        String root = URLString.getRootPath(screen);
        assertTrue(root.endsWith("/Lanvatia"));
        // The image, hidden and download folders must all exist under the app's root folder.
        for (String dir : new String[]{URLString.getImagePath(screen), hide, URLString.getDownload(screen)}) {
            assertTrue(dir, dir.startsWith(root + "/") && new File(dir).isDirectory());
        }
        // The first number is used once the country code, spaces and dashes are removed; null or
        // the text "null" falls back to the second number, cleaned the same way, and with neither
        // the result is "".
        assertEquals("9876543210", URLString.checkMobile("+91 98765-43210", "9825000001"));
        assertEquals("9825000001", URLString.checkMobile("null", "98250 00001"));
        assertEquals("9825000001", URLString.checkMobile(null, "9825000001"));
        assertEquals("", URLString.checkMobile(null, null));
        assertEquals("", URLString.checkMobile("", null));
    }
}
