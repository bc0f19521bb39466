/*
 * Loads an image into an ImageView through Picasso, as a circle (radius 100, widened to 300), with
 * slightly curved corners (radius 10), or unchanged. Each path-based method strips the site prefix
 * and shows the placeholder resource when the rest is empty, "null", or names no jpg, jpeg or png.
 * Otherwise it prefers a local copy under URLString.getImageHidePath and falls back to downloading
 * from the site, with spaces encoded as %20. The File overloads do the load for a local copy.
 */
package com.lanvatia.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class SetImage {


    public static void setRoundImage(Context _context, String imagePath, ImageView imageView, int placeHolder) {
        // replaceAll treats the prefix as a regular expression, in which each dot matches any
        // character. For example "docs/a b.jpg" is first looked up as a local file and otherwise
        // fetched as the prefix plus "docs/a%20b.jpg".
        String Url = imagePath.replaceAll("https://clinic.example/", "");

        // The extension test is a case-insensitive substring check anywhere in the path, so
        // "x.JPG?v=2" passes and is loaded.
        if (Url.equals("") || Url.equals("null") || (!Url.toLowerCase().contains(".jpg") && !Url.toLowerCase().contains(".jpeg") && !Url.toLowerCase().contains(".png"))) {
            Picasso.get().load(placeHolder).transform(new RoundedTransformation(100, 0)).centerCrop().fit().into(imageView);
            return;
        }

        // The relative path is appended directly to the hide path, and a file found there is
        // loaded without any network request.
        final File file = new File(URLString.getImageHidePath(_context) + Url);
        if (file.exists()) {
            setRoundImage(_context, file, imageView);
        } else {
            String remoteUrl = "https://clinic.example/" + Url;
            remoteUrl = remoteUrl.replaceAll(" ", "%20");
            Picasso.get().load(remoteUrl).transform(new RoundedTransformation(100, 0)).centerCrop().fit().into(imageView);
        }


    }


    public static void setCurvImage(Context _context, String imagePath, ImageView imageView, int placeHolder) {
        String Url = imagePath.replaceAll("https://clinic.example/", "");

        if (Url.equals("") || Url.equals("null") || (!Url.toLowerCase().contains(".jpg") && !Url.toLowerCase().contains(".jpeg") && !Url.toLowerCase().contains(".png"))) {
            Picasso.get().load(placeHolder).transform(new RoundedTransformation(10, 0)).centerCrop().fit().into(imageView);
            return;
        }

        final File file = new File(URLString.getImageHidePath(_context) + Url);
        if (file.exists()) {
            setCurvImage(_context, file, imageView);
        } else {
            String remoteUrl = "https://clinic.example/" + Url;
            remoteUrl = remoteUrl.replaceAll(" ", "%20");
            Picasso.get().load(remoteUrl).transform(new RoundedTransformation(10, 0)).centerCrop().fit().into(imageView);
        }


    }

    /**
     * Same lookup order as above, but with no rounding, cropping or fitting, so Picasso's default
     * sizing applies.
     */
    public static void setImage(Context _context, String imagePath, ImageView imageView, int placeHolder) {
        String Url = imagePath.replaceAll("https://clinic.example/", "");

        if (Url.equals("") || Url.equals("null") || (!Url.toLowerCase().contains(".jpg") && !Url.toLowerCase().contains(".jpeg") && !Url.toLowerCase().contains(".png"))) {
            Picasso.get().load(placeHolder).into(imageView);
            return;
        }

        final File file = new File(URLString.getImageHidePath(_context) + Url);
        if (file.exists()) {
            setImage(_context, file, imageView);
        } else {
            String remoteUrl = "https://clinic.example/" + Url;
            remoteUrl = remoteUrl.replaceAll(" ", "%20");
            Picasso.get().load(remoteUrl).into(imageView);
        }


    }


    public static void setRoundImage(Context context, File file, ImageView imageView) {
        Picasso.get().load(file).transform(new RoundedTransformation(100, 0)).centerCrop().fit().into(imageView);
    }


    public static void setCurvImage(Context context, File file, ImageView imageView) {

        Picasso.get().load(file).transform(new RoundedTransformation(10, 0)).centerCrop().fit().into(imageView);
    }


    public static void setImage(Context context, File file, ImageView imageView) {

    Picasso.get().load(file).into(imageView);
    }

}
