package com.lanvatia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class EncodeImage {

    /**
     * The file's bytes as one line of Base64 (no line breaks); "" when it can't be read.
     */
    public static String encodeFile(String path) {
        try {
            return Base64.encodeToString(GetDataFromSVC.readBytes(new FileInputStream(path)), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e("encodeFile", path + " " + e);
            return "";
        }
    }

    /**
     * Decodes the image file at path, sampled down by a power of two so that neither side is much
     * larger than size px (a 2400x1800 photo with size 600 gives 600x450); null when not an image.
     */
    public static Bitmap ShrinkBitmap(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= size || options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Turns bitmap upright by the EXIF orientation of the file at path (90, 180 or 270 degrees);
     * returns bitmap itself when no turn is needed.
     */
    public static Bitmap rotateImageIfRequired(Context context, Bitmap bitmap, String path) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270;
        } else {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
