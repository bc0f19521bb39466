/*
 * Shows a full-screen dimmed dialog with two tiles, Gallery and Camera, that start an image pick
 * or a photo capture from the activity it was built for. Pick builds the dialog, makes its window
 * background transparent and shows it, and onCreate then builds the whole view tree in code.
 * Gallery fires ACTION_PICK with request code GALLERY. Camera first creates an empty JPEG in the
 * public Pictures folder, stores its path in the static sPath and fires ACTION_IMAGE_CAPTURE with
 * request code CAMERA. The activity handles the result in its own onActivityResult and can read
 * that path back through saveImage().
 */
package com.lanvatia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyImagePicker extends Dialog {

    /**
     * Request codes handed to startActivityForResult, so the host activity sees 963 after a
     * capture and 369 after a gallery pick. They are static and not final, so reassigning one
     * changes the code for every picker shown afterwards.
     */
    public static int CAMERA=963,GALLERY=369;
    /**
     * Application context, not the activity, used to inflate every view and to convert dp sizes.
     */
    public Context c;
    /**
     * Drawable resource ids for the two tiles, passed on to addType.
     */
    int imgCamera=0,imgGallery=0;
    /**
     * The activity this picker was built for. Both tiles start their intents from that activity.
     */
    public Activity activity;
    /**
     * The transparent window background lets the semi-transparent container drawn in onCreate act
     * as the only backdrop, and a touch outside the card cancels the dialog.
     */
    public static void Pick(Activity a,int cam,int gall){
        MyImagePicker myimagePicker=new MyImagePicker(a,cam,gall);
        myimagePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myimagePicker.setCanceledOnTouchOutside(true);
        myimagePicker.setCancelable(true);
        myimagePicker.show();
    }

    /**
     * The activity is kept so that both intents are started from it and their results come back to
     * its onActivityResult.
     */
    public MyImagePicker(Activity a,int cam,int gall){
        super(a);
        activity=a;
        c = activity.getApplicationContext();
        imgCamera=cam;
        imgGallery=gall;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before setContentView further down, because a window feature cannot be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout container=new LinearLayout(c);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        // Semi-transparent black that dims the screen behind the card.
        container.setBackgroundColor(Color.parseColor("#99000000"));
        // A tap anywhere on the dimmed backdrop closes the picker.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout cardContainer=new LinearLayout(c);
        // The card is 300 by 200 dp, so on a density 2.0 screen it measures 600 by 400 px.
        LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(MyImagePicker.getDPToPX(c,300),MyImagePicker.getDPToPX(c,200));
        cardContainer.setLayoutParams(cardParams);
        cardContainer.setBackground(curv());
        cardContainer.setOrientation(LinearLayout.HORIZONTAL);
        cardContainer.setGravity(Gravity.CENTER);
        // Swallow clicks so tapping the card does not dismiss the dialog
        cardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        LinearLayout hLayoutGallary = addType(imgGallery,"Gallery");
        hLayoutGallary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from the external images provider, and the chosen item's Uri comes back in
                // the result intent under request code GALLERY.
                Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intent, GALLERY);
                dismiss();
            }
        });
        cardContainer.addView(hLayoutGallary);


        // Empty 30 dp square that keeps the two tiles apart.
        LinearLayout layoutSpacer = new LinearLayout(c);
        LinearLayout.LayoutParams lprmSpacer = new LinearLayout.LayoutParams(MyImagePicker.getDPToPX(c, 30), MyImagePicker.getDPToPX(c, 30));
        layoutSpacer.setLayoutParams(lprmSpacer);
        cardContainer.addView(layoutSpacer);

        LinearLayout hLayoutCam = addType(imgCamera,"Camera");
        hLayoutCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed even when no camera app was found and no intent was
                // started.
                dispatchTakePictureIntent();
                dismiss();
            }
        });
        cardContainer.addView(hLayoutCam);

        container.addView(cardContainer);
        setContentView(container);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

    }

/**
 * Opens the camera only when an app can handle ACTION_IMAGE_CAPTURE and the target file was
 * created. In every other case the method returns without starting anything and without telling
 * the user.
 */
private void dispatchTakePictureIntent() {
        try {
            // Reset the VM policy so a file:// Uri can be passed to the camera app
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }catch (Exception e){
            e.printStackTrace();
        }
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
        // Create the File where the photo should go
        File photoFile = null;
        try {
            // On IOException, photoFile stays null, so the check below skips the launch.
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            Log.d("Error image file","CAM");
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The path is stored before launching so the activity can fetch it with saveImage()
            // when the result arrives. Being static, each new capture overwrites the previous one.
            sPath=photoFile.getAbsolutePath();
            // With EXTRA_OUTPUT set, the camera app writes the full-size photo into this file.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
            activity.startActivityForResult(takePictureIntent,CAMERA);
        }
    }
}

    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and an underscore, and createTempFile
     * adds random characters before ".jpg". Two captures in the same second therefore still get
     * distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Public shared Pictures folder. createTempFile throws IOException if the file cannot be
        // made there.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * Builds one vertical tile of 120 by 150 dp, with an 80 dp square icon above a 20 sp black
     * label. The caller attaches the click listener.
     */
    public LinearLayout addType(int img, String labelText){
        LinearLayout container=new LinearLayout(c);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MyImagePicker.getDPToPX(c,120),MyImagePicker.getDPToPX(c,150));
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);


        ImageView imgIcon = new ImageView(c);
        imgIcon.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams lprmImg = new LinearLayout.LayoutParams(MyImagePicker.getDPToPX(c, 80), MyImagePicker.getDPToPX(c, 80));
        imgIcon.setLayoutParams(lprmImg);
        // A negative id leaves the icon blank.
        if(img>=0){
            imgIcon.setImageResource(img);
        }
        imgIcon.setAdjustViewBounds(true);
        container.addView(imgIcon);

        TextView tvType = new TextView(c);
        LinearLayout.LayoutParams lprmtvType = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvType.setLayoutParams(lprmtvType);
        tvType.setFocusableInTouchMode(false);
        tvType.setText(labelText);
        tvType.setTextSize(20);
        tvType.setTextColor(Color.BLACK);
        container.addView(tvType);
        return container;
    }


    /**
     * White rounded background for the card. The corner radius of 10 is in pixels, not dp, and the
     * stroke width of 0 draws no border.
     */
    public GradientDrawable curv() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(10);
        gd.setStroke(0, Color.WHITE);

        return gd;
    }

    /**
     * Scales dp by the screen density and truncates to int, for example 30 dp at density 3.0 gives
     * 90 px and 25 dp at density 1.5 gives 37 px.
     */
    public static int getDPToPX(Context c, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }


    /**
     * Path of the file most recently handed to the camera. It stays empty until a capture has been
     * started.
     */
    public static  String sPath="";
    /**
     * Returns only the stored path and does not check whether the camera actually wrote the file.
     */
    public static String saveImage(){
        return sPath;
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory, then writes it to a file named by
     * the current epoch milliseconds inside URLString.getImageHidePath. Returns the file's
     * absolute path, or "" when an IOException occurs, for example when the file cannot be
     * created.
     */
    public static String saveImage(Context context, Bitmap myBitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        File imageDirectory = new File(URLString.getImageHidePath(context));
        try {

            File f = new File(imageDirectory, ((new Date()).getTime() + ".jpg"));
            // A second save in the same millisecond replaces the first file.
            if(f.exists()){
                f.delete();
            }
            f.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }

            return f.getAbsolutePath();
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";

    }


}
