/*
 * Lists the lab reports of the patient chosen in a spinner, shows a report's files in a paging
 * viewer, and lets the user add a report with up to five images or PDFs. Patients come from the
 * "Table" rows of the session's login result. Choosing a patient calls callDataAsync, which
 * replaces any running DataAsync; that task's rows back both the list and its taps, and each tap
 * fills imageArray for ZoomDialog. The add button opens LabReportDialog. Camera and picker results
 * arrive in onActivityResult, are written to local files and passed to the dialog's addImage, and
 * SaveAsync uploads them, saves the report and reloads the list on success.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.EncodeImage;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;
import com.lanvatia.utils.TouchImageView;
import com.lanvatia.utils.URLString;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LabReport extends AppCompatActivity {
    ListView listView;
    LabReportDialog labReportDialog;
    FloatingActionButton faAdd;
    LinearLayout layNoData;
    /**
     * The list load now in progress or last run. It is created in onCreate before the spinner gets
     * its adapter, so onDestroy and callDataAsync read it without a null check.
     */
    DataAsync dataAsync;
    /**
     * Rows of the list now shown. Only DataAsync.onPostExecute replaces it, and it does so
     * together with the adapter, so a tapped position indexes the same rows the user sees.
     */
    ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();
    Spinner spnPatientMain;
    /**
     * PatientArray and PatientArrayName are parallel: name i is the name of row i. A spinner
     * position can therefore index PatientArray directly, both here and in LabReportDialog.
     */
    ArrayList<HashMap<String, String>> PatientArray = new ArrayList<>();
    ArrayList<String> PatientArrayName = new ArrayList<>();
    /**
     * The temporary file the camera writes into. captureImage sets it and onActivityResult reads
     * it back. It stays null until a capture file has been created.
     */
    File capturePath;
    /**
     * The two request codes tell onActivityResult whether a result came from the file picker or
     * from the camera.
     */
    int CODE_ATTACH = 10;
    int CODE_Capture = 11;

    /**
     * These keys name the parameters sent to the service. The Key_Image keys are also the field
     * names read from each returned row when a list item is tapped.
     */
    public static final String Key_PatientId = "PatientId";
    public static final String Key_LabDate = "LabDate";
    public static final String Key_ReportOf = "ReportOf";
    public static final String Key_Image1 = "Image1";
    public static final String Key_Image2 = "Image2";
    public static final String Key_Image3 = "Image3";
    public static final String Key_Image4 = "Image4";
    public static final String Key_Image5 = "Image5";

    /**
     * Paths or URLs of the files in the last tapped row, in slot order. ZoomDialog reads this
     * field through its selectedPoss index rather than keeping its own copy.
     */
    ArrayList<String> imageArray = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is first passed through LocaleHelper.onAttach, so the activity starts
        // from the context that helper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(LabReport.this);
        setContentView(R.layout.labreport);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.InvestigationReport1));
        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);

        //When user click backward button
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        spnPatientMain=findViewById(R.id.spnPatientMain);
        layNoData = findViewById(R.id.layNoData);
        layNoData.setVisibility(View.GONE);
        listView = findViewById(R.id.listView);
        faAdd = findViewById(R.id.faAdd);
        // Any selection starts a reload of the list. This includes the first one the spinner
        // reports after its adapter is set, so no separate first load is needed.
        spnPatientMain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                callDataAsync();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Add new lab report button
        faAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, and the field keeps the latest one so that
                // onActivityResult can hand it files. Because it cannot be cancelled, only its
                // Cancel button or a successful save closes it.
                labReportDialog = new LabReportDialog(LabReport.this);
                labReportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                labReportDialog.setCanceledOnTouchOutside(false);
                labReportDialog.setCancelable(false);
                labReportDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                labReportDialog.show();
            }
        });

        // Click on list item.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the activity's dataArray, which was assigned in the same
                // onPostExecute that set this list's adapter.
                HashMap<String, String> map = dataArray.get(position);
                String sImage = "";
                // A fresh list keeps images from an earlier tap out of the viewer.
                imageArray = new ArrayList<>();

                try {
                    // Concatenating with "" turns a missing key into the text "null". That text is
                    // rejected below just like an empty value, and so is a "NULL" returned by the
                    // service, because the test is lowercased. For example, a row with only Image1
                    // and Image4 gives a two-item list.
                    sImage = "" + map.get(Key_Image1);
                    if (!sImage.equals("") && !sImage.toLowerCase().equals("null")) {
                        imageArray.add(sImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sImage = "" + map.get(Key_Image2);
                    if (!sImage.equals("") && !sImage.toLowerCase().equals("null")) {
                        imageArray.add(sImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sImage = "" + map.get(Key_Image3);
                    if (!sImage.equals("") && !sImage.toLowerCase().equals("null")) {
                        imageArray.add(sImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sImage = "" + map.get(Key_Image4);
                    if (!sImage.equals("") && !sImage.toLowerCase().equals("null")) {
                        imageArray.add(sImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sImage = "" + map.get(Key_Image5);
                    if (!sImage.equals("") && !sImage.toLowerCase().equals("null")) {
                        imageArray.add(sImage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The viewer opens only when at least one file was found; otherwise a toast is
                // shown.
                if (imageArray.size() > 0) {
                    ZoomDialog zoomDialog = new ZoomDialog(LabReport.this);
                    zoomDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    zoomDialog.setCanceledOnTouchOutside(true);
                    zoomDialog.setCancelable(true);
                    zoomDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    zoomDialog.show();
                } else {
                    ToastMsg.mToastMsg(getApplicationContext(), "No image found.", 1);
                }
            }
        });
        dataAsync = new DataAsync();
        // Parses the "Table" rows out of the login result stored in MySession. Each row carries at
        // least an id and a patient name.
        PatientArray = GetJsonData.getData(MySession.getLoginResult(getApplicationContext()), "Table");
        HashMap<String, String> map;
        for (int i = 0; i < PatientArray.size(); i++) {
            map = PatientArray.get(i);
            // Names are added in row order, which keeps this list parallel to PatientArray.
            PatientArrayName.add(map.get(Login_Activity.Key_PatientName));
        }
        ArrayAdapter<String> MyAdapter = new ArrayAdapter<String>(LabReport.this, R.layout.spinner_text, PatientArrayName);
        MyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPatientMain.setAdapter(MyAdapter);
    }

    // Clear asynctask
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task is cancelled only if it is not cancelled already. Its progress dialog is
        // dismissed if still showing, so it does not outlive the activity's window.
        if (dataAsync.isCancelled()) {

        } else {
            dataAsync.cancel(true);
        }
        if (dataAsync.pd != null && dataAsync.pd.isShowing()) {
            dataAsync.pd.dismiss();
        }
    }

    // call lab report list.
    public void callDataAsync() {
        // An AsyncTask instance runs only once, so a fresh one is built for every reload.
        // Cancelling the old one means its onPostExecute will not run, which keeps a slower
        // earlier load from overwriting the newer list.
        if (dataAsync.isCancelled()) {

        } else {
            dataAsync.cancel(true);
        }
        dataAsync = new DataAsync();
        // The new task is started through MyAsync.callAsync.
        MyAsync.callAsync(dataAsync);
    }

    // Dialog for viewing report files full screen
    public class ZoomDialog extends Dialog {
        public Activity mActivity;
        TouchImageView img;
        ImageView imgPreviuse, imgNext;
        CardView crdOpenFile;
        ProgressBar progressBar;
        /**
         * Index into imageArray of the file now shown. Each new dialog starts at the first file.
         */
        int selectedPoss = 0;

        public ZoomDialog(Activity activity) {
            super(activity, R.style.MYDIALOG);
            this.mActivity = activity;
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // The dialog is a full-screen view with no title and with previous and next arrows.
            // The open-file card stays hidden until callSet meets a file it cannot show as an
            // image.
            setContentView(R.layout.image_fullscreen);
            crdOpenFile = findViewById(R.id.crdOpenFile);
            crdOpenFile.setVisibility(View.GONE);
            img = findViewById(R.id.img);
            imgPreviuse = findViewById(R.id.imgPreviuse);
            imgNext = findViewById(R.id.imgNext);
            progressBar = findViewById(R.id.progressBar);

            crdOpenFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer closes, and the current file is fetched through
                    // Downloading_Dialog. Both of that dialog's callbacks do nothing here.
                    ZoomDialog.this.dismiss();
                    String sImage = imageArray.get(selectedPoss);
                    // A value without "http" is taken as a path on the fixed server host and gets
                    // the same prefix that callSet uses.
                    if (!sImage.contains("http")) {
                        sImage = "https://clinic-host.example/" + sImage;
                    }
                    new Downloading_Dialog(mActivity, sImage, new Downloading_Dialog.onSelectListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onOpen(String sPath) {

                        }
                    }).show();
                }
            });
            imgPreviuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two arrow handlers keep selectedPoss within 0 to size minus one.
                    // Previous acts only above 0, and next acts only below the last index.
                    if (selectedPoss > 0) {
                        selectedPoss--;
                        callSet();
                    }
                }
            });
            imgNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPoss < imageArray.size() - 1) {
                        selectedPoss++;
                        callSet();
                    }
                }
            });
            callSet();
        }

        /**
         * Hides each arrow at its end of the list. With a single file both are hidden, because
         * index 0 is then also the last index.
         */
        public void checkBotton() {
            if (selectedPoss == 0) {
                imgPreviuse.setVisibility(View.GONE);
            } else {
                imgPreviuse.setVisibility(View.VISIBLE);
            }
            if (selectedPoss == imageArray.size() - 1) {
                imgNext.setVisibility(View.GONE);
            } else {
                imgNext.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The display is chosen by a substring test on the lowercased URL. For example, "r/a.PNG"
         * contains "png" and is loaded by Picasso into the zoomable view, while "r/a.pdf" matches
         * neither test and shows the open-file card instead.
         */
        public void callSet() {
            if (imageArray.size() > 0) {
                String sImage = imageArray.get(selectedPoss);
                if (!sImage.contains("http")) {
                    sImage = "https://clinic-host.example/" + sImage;
                }
                if (sImage.toLowerCase().contains("jpg") || sImage.toLowerCase().contains("png")) {
                    crdOpenFile.setVisibility(View.GONE);
                    // The progress bar stays visible until Picasso reports back, and both
                    // callbacks hide it.
                    progressBar.setVisibility(View.VISIBLE);
                    img.setVisibility(View.VISIBLE);
                    Picasso.get()
                            .load(sImage)
                            .placeholder(R.drawable.video_bg)
                            .error(R.drawable.video_bg)
                            .into(img, new Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    progressBar.setVisibility(View.GONE);
                                    ToastMsg.mToastMsg(getApplicationContext(), "Error: " + e.getMessage().toString(), 1);
                                }
                            });
                } else {
                    img.setVisibility(View.GONE);
                    crdOpenFile.setVisibility(View.VISIBLE);
                }
            }
            // The arrows are updated even when the list is empty.
            checkBotton();
        }
    }

    //Add new Lab report dialog
    public class LabReportDialog extends Dialog {
        /**
         * The layD views preview the five attachment slots, and the layC views are the matching
         * clear buttons.
         */
        LinearLayout layCancel, laySave, layAddImage, layAddFile;
        RelativeLayout layDate, layD1, layD2, layD3, layD4, layD5, layC1, layC2, layC3, layC4, layC5;
        TextView txtDate;
        TextInputEditText edDetails;
        ImageView imgD1, imgD2, imgD3, imgD4, imgD5;
        /**
         * sIMG1 to sIMG5 hold local file paths, and an empty string marks a free slot. sLabDate is
         * the form of the date sent to the service, while txtDate shows the display form.
         */
        String sLabDate = "", sDetails = "", sIMG1 = "", sIMG2 = "", sIMG3 = "", sIMG4 = "", sIMG5 = "", sPatientID = "", sPatientName = "";
        Spinner spnPatient;
        public Context c;

        public LabReportDialog(Activity a) {
            super(a, R.style.MYDIALOG);
            this.c = a;
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.lab_report_add_dialog);
            layCancel = findViewById(R.id.layCancel);
            laySave = findViewById(R.id.laySave);
            spnPatient = findViewById(R.id.spnPatient);
            layAddImage = findViewById(R.id.layAddImage);
            layAddFile = findViewById(R.id.layAddFile);
            layDate = findViewById(R.id.layDate);
            txtDate = findViewById(R.id.txtDate);
            edDetails = findViewById(R.id.edDetails);
            layD1 = findViewById(R.id.layD1);
            layD2 = findViewById(R.id.layD2);
            layD3 = findViewById(R.id.layD3);
            layD4 = findViewById(R.id.layD4);
            layD5 = findViewById(R.id.layD5);
            layC1 = findViewById(R.id.layC1);
            layC2 = findViewById(R.id.layC2);
            layC3 = findViewById(R.id.layC3);
            layC4 = findViewById(R.id.layC4);
            layC5 = findViewById(R.id.layC5);
            imgD1 = findViewById(R.id.imgD1);
            imgD2 = findViewById(R.id.imgD2);
            imgD3 = findViewById(R.id.imgD3);
            imgD4 = findViewById(R.id.imgD4);
            imgD5 = findViewById(R.id.imgD5);

            layAddImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current time in milliseconds becomes part of the temporary file's name.
                    // The photo comes back to the activity's onActivityResult under CODE_Capture.
                    captureImage(new Date().getTime() + "");
                }
            });
            layAddFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every content type can be picked. onActivityResult then keeps only images
                    // and PDFs.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    startActivityForResult(intent, CODE_ATTACH);
                }
            });

            // The date defaults to today. The text shown and the value sent both come from the
            // same string, so they agree until callDate replaces them.
            String sDate = ConvertDate.getDateToDMY(new Date());
            sLabDate = ConvertDate.ddTOyy2(sDate);
            txtDate.setText(sDate);

            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LabReportDialog.this.dismiss();
                }
            });
            layDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callDate(txtDate);
                }
            });
            laySave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inputs are read only at save time. The patient comes from this dialog's
                    // own spinner, whose position indexes PatientArray. A save with all five slots
                    // empty shows a toast and sends nothing.
                    sDetails = edDetails.getText().toString();
                    sPatientID = PatientArray.get(spnPatient.getSelectedItemPosition()).get(Login_Activity.Key_Id);
                    sPatientName = PatientArray.get(spnPatient.getSelectedItemPosition()).get(Login_Activity.Key_PatientName);
                    if (sIMG1.equals("") && sIMG2.equals("") && sIMG3.equals("") && sIMG4.equals("") && sIMG5.equals("")) {
                        ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.PleaseaddLabReport), 1);
                    } else {
                        new SaveAsync().execute();
                    }
                }
            });
            layC1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing empties only this slot. addImage fills the lowest empty slot first,
                    // so the next file added lands here if no lower slot is free.
                    sIMG1 = "";
                    checkImage();
                }
            });
            layC2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sIMG2 = "";
                    checkImage();
                }
            });
            layC3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sIMG3 = "";
                    checkImage();
                }
            });
            layC4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sIMG4 = "";
                    checkImage();
                }
            });
            layC5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sIMG5 = "";
                    checkImage();
                }
            });
            checkImage();
            // The dialog's spinner uses the same name list but starts at the first patient,
            // whatever patient the main spinner shows.
            ArrayAdapter<String> MyAdapter = new ArrayAdapter<String>(LabReport.this, R.layout.spinner_text, PatientArrayName);
            MyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnPatient.setAdapter(MyAdapter);
        }

        /**
         * Shows a DatePicker and, on OK, updates both sLabDate and the given TextView. Closing the
         * picker any other way leaves both unchanged.
         */
        public void callDate(final TextView txt) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(LabReport.this);
            final DatePicker datePicker = new DatePicker(LabReport.this);
            builder.setTitle(getResources().getText(R.string.SetDate));
            builder.setView(datePicker);
            builder.setPositiveButton(getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int day, month, year;
                    day = datePicker.getDayOfMonth();
                    month = datePicker.getMonth();
                    year = datePicker.getYear();
                    // DatePicker months count from zero, so one is added: the third month, with
                    // index 2, is written as 3 in the day-month-year string.
                    String sdate = day + "-" + (month + 1) + "-" + year;
                    sLabDate = ConvertDate.ddTOyy2(sdate);
                    txt.setText(ConvertDate.sameDMY(sdate));
                }
            });
            builder.show();
        }

        //add image from gallary/camera
        public void addImage(String sPath) {
            if (sIMG1.equals("")) {
                sIMG1 = sPath;
            } else if (sIMG2.equals("")) {
                sIMG2 = sPath;
            } else if (sIMG3.equals("")) {
                sIMG3 = sPath;
            } else if (sIMG4.equals("")) {
                sIMG4 = sPath;
            } else if (sIMG5.equals("")) {
                sIMG5 = sPath;
            }
            checkImage();
        }

        // check image and set in layout
        public void checkImage() {
            if (!sIMG1.equals("")) {
                layD1.setVisibility(View.VISIBLE);
                if (sIMG1.toLowerCase().contains("pdf")) {
                    Picasso.get().load(R.drawable.file_icon).into(imgD1);
                } else {
                    Picasso.get().load(new File(sIMG1)).into(imgD1);
                }
            } else {
                layD1.setVisibility(View.GONE);
            }
            if (!sIMG2.equals("")) {
                layD2.setVisibility(View.VISIBLE);
                if (sIMG2.toLowerCase().contains("pdf")) {
                    Picasso.get().load(R.drawable.file_icon).into(imgD2);
                } else {
                    Picasso.get().load(new File(sIMG2)).into(imgD2);
                }
            } else {
                layD2.setVisibility(View.GONE);
            }
            if (!sIMG3.equals("")) {
                layD3.setVisibility(View.VISIBLE);
                if (sIMG3.toLowerCase().contains("pdf")) {
                    Picasso.get().load(R.drawable.file_icon).into(imgD3);
                } else {
                    Picasso.get().load(new File(sIMG3)).into(imgD3);
                }
            } else {
                layD3.setVisibility(View.GONE);
            }
            if (!sIMG4.equals("")) {
                layD4.setVisibility(View.VISIBLE);
                if (sIMG4.toLowerCase().contains("pdf")) {
                    Picasso.get().load(R.drawable.file_icon).into(imgD4);
                } else {
                    Picasso.get().load(new File(sIMG4)).into(imgD4);
                }
            } else {
                layD4.setVisibility(View.GONE);
            }
            if (!sIMG5.equals("")) {
                layD5.setVisibility(View.VISIBLE);
                if (sIMG5.toLowerCase().contains("pdf")) {
                    Picasso.get().load(R.drawable.file_icon).into(imgD5);
                } else {
                    Picasso.get().load(new File(sIMG5)).into(imgD5);
                }
            } else {
                layD5.setVisibility(View.GONE);
            }
        }

        // Save asynctask
        private class SaveAsync extends AsyncTask<Void, Void, Void> {
            ProgressDialog pd;
            String Result = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog cannot be dismissed by the user, which keeps them from
                // editing the slots while the upload reads them.
                pd = new ProgressDialog(LabReport.this);
                pd.setMessage(getResources().getString(R.string.PleaseWait));
                pd.setCancelable(false);
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }

            /**
             * Tests the lowercased path for "png", then "jpg", then "pdf", and the first match
             * wins. For example, "/dir/123.jpg" gives ".jpg". A path matching none of the three
             * gives an empty string.
             */
            public String getExtension(String sPath) {
                String sResult = "";
                if (sPath.toLowerCase().contains("png")) {
                    sResult = ".png";
                } else if (sPath.toLowerCase().contains("jpg")) {
                    sResult = ".jpg";
                } else if (sPath.toLowerCase().contains("pdf")) {
                    sResult = ".pdf";
                }
                return sResult;
            }

            @Override
            protected Void doInBackground(Void... values) {
                // Each filled slot is encoded by EncodeImage.encodeFile and uploaded in slot
                // order, and the value returned becomes that slot's stored name. Empty slots send
                // an empty string, so the five image fields keep their slot positions.
                String sImage1 = "", sImage2 = "", sImage3 = "", sImage4 = "", sImage5 = "";
                if (!sIMG1.equals("")) {
                    sImage1 = GetDataFromSVC.UploadImage(EncodeImage.encodeFile(sIMG1), getExtension(sIMG1));
                }
                if (!sIMG2.equals("")) {
                    sImage2 = GetDataFromSVC.UploadImage(EncodeImage.encodeFile(sIMG2), getExtension(sIMG2));
                }
                if (!sIMG3.equals("")) {
                    sImage3 = GetDataFromSVC.UploadImage(EncodeImage.encodeFile(sIMG3), getExtension(sIMG3));
                }
                if (!sIMG4.equals("")) {
                    sImage4 = GetDataFromSVC.UploadImage(EncodeImage.encodeFile(sIMG4), getExtension(sIMG4));
                }
                if (!sIMG5.equals("")) {
                    sImage5 = GetDataFromSVC.UploadImage(EncodeImage.encodeFile(sIMG5), getExtension(sIMG5));
                }
                Log.e("URL", "https://clinic-host.example/" + sImage1);
                Log.e("URL", "https://clinic-host.example/" + sImage2);
                Log.e("URL", "https://clinic-host.example/" + sImage3);
                Log.e("URL", "https://clinic-host.example/" + sImage4);
                Log.e("URL", "https://clinic-host.example/" + sImage5);
                try {
                    String SCID = "ED";
                    String StoreName = "storeA_SaveLabReport";
                    // The report goes to the named procedure as the toString of a list of pairs
                    // built by OB.SetData: patient id, date, details and the five uploaded names.
                    List pairList = new ArrayList<>();
                    pairList.add(OB.SetData(Key_PatientId, sPatientID));
                    pairList.add(OB.SetData(Key_LabDate, sLabDate));
                    pairList.add(OB.SetData(Key_ReportOf, sDetails));
                    pairList.add(OB.SetData(Key_Image1, sImage1));
                    pairList.add(OB.SetData(Key_Image2, sImage2));
                    pairList.add(OB.SetData(Key_Image3, sImage3));
                    pairList.add(OB.SetData(Key_Image4, sImage4));
                    pairList.add(OB.SetData(Key_Image5, sImage5));
                    Log.e("LabSave Para", "-" + pairList.toString());
                    // If any step throws, the error is logged and Result stays empty, which
                    // onPostExecute treats as a failure.
                    Result = GetDataFromSVC.GetData(SCID, pairList.toString(), StoreName);
                    Log.e("LabSave Result", "-" + Result);
                } catch (Exception e) {
                    Log.e("Error", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void paramss) {
                try {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Success means the lowercased response contains "success". Then the dialog
                // closes, a toast is shown and the list reloads for the main spinner's patient.
                // Any other response leaves the dialog open with its slots intact so the user can
                // try again.
                if (Result.toLowerCase().contains("success")) {
                    LabReportDialog.this.dismiss();
                    ToastMsg.mToastMsg(getApplicationContext(), getResources().getString(R.string.SuccessfullyAddedInvestigationReport), 1);
                    callDataAsync();
                }
            }
        }
    }

    // Get Lab report list asynctask
    private class DataAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog pd;
        /**
         * The patient id is read in onPreExecute on the main thread, so doInBackground never
         * touches the spinner.
         */
        String sPID = "";
        // This load's own rows (they hide the screen's inside the task), so the shown list and the
        // rows a tap opens change together, in onPostExecute.
        ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(LabReport.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            // The main spinner's position indexes PatientArray, because the two lists are
            // parallel.
            sPID = PatientArray.get(spnPatientMain.getSelectedItemPosition()).get(Login_Activity.Key_Id);
        }

        @Override
        protected Void doInBackground(Void... values) {
            try {
                String SCID = "ED";
                String StoreName = "storeA_GetPatientLabReport";

                List pairList = new ArrayList<>();
                pairList.add(OB.SetData(Key_PatientId, sPID));
                String Result = GetDataFromSVC.GetData(SCID, pairList.toString(), StoreName);
                Log.e("LabReport Result", "-" + Result);
                // Removes the midnight time suffix from the date values in the response, so those
                // dates show as a date alone. Any other time of day is left in place.
                Result = Result.replaceAll("T00:00:00", "");
                // If the call or parsing throws, this task's list stays empty, and onPostExecute
                // then shows the no-data view.
                dataArray = GetJsonData.getData(Result, "Table");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void paramss) {

            try {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty result shows the no-data layout in place of the list.
            if (dataArray.size() > 0) {
                layNoData.setVisibility(View.GONE);
            } else {
                layNoData.setVisibility(View.VISIBLE);
            }
            // The rows are published to the activity at the same moment as the new adapter, so
            // later taps read the rows now shown.
            LabReport.this.dataArray = dataArray;
            LabReport_List_Adapter adapter = new LabReport_List_Adapter(LabReport.this, dataArray);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        }
    }

    // Capture image from camera.
    public void captureImage(String sTime) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File mediaStorageDir = null;
        try {
            mediaStorageDir = new File(URLString.getImagePath(getApplicationContext()));
            // createTempFile inserts random characters between the prefix and the suffix. If the
            // file cannot be created, the camera is not started and capturePath keeps its previous
            // value.
            capturePath = File.createTempFile("capture_" + sTime, ".jpg", mediaStorageDir);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The camera writes the full-size photo to this file, and onActivityResult reads it back
        // through capturePath.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturePath));
        takePictureIntent.putExtra("return-data", true);
        startActivityForResult(takePictureIntent, CODE_Capture);
    }

    // when choose image from gallary or file, this event handel it.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // path stays empty unless a file is written, and the check at the end hands a file to the
        // dialog only when path names an existing file.
        String path = "";
        if (requestCode == CODE_ATTACH && resultCode == RESULT_OK) {
            // The Uri of the content the user picked. Its bytes are read through the
            // ContentResolver.
            Uri selectedMediaUri = data.getData();
            Log.e("selectedMediaUri", "=" + selectedMediaUri);
            Log.e("getMimeType", "=" + getFileExtension(selectedMediaUri));
            String sType = "" + getFileExtension(selectedMediaUri);
            // sType is an extension (see getFileExtension), so the "jpg" and "png" tests are the ones
            // that usually match. A PNG keeps ".png" and every other image is copied under a
            // ".jpg" name. The copied bytes are the original ones; they are never re-encoded.
            if (sType.toLowerCase().contains("image") | sType.toLowerCase().contains("jpg") | sType.toLowerCase().contains("png")) {
                if (sType.toLowerCase().contains("png")) {
                    path = URLString.getImageHidePath(getApplicationContext()) + "/" + System.currentTimeMillis() + ".png";
                } else {
                    path = URLString.getImageHidePath(getApplicationContext()) + "/" + System.currentTimeMillis() + ".jpg";
                }
                try {
                    writeStreamToFile(getContentResolver().openInputStream(selectedMediaUri), path);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (sType.toLowerCase().contains("document") | sType.toLowerCase().contains("pdf")) {
                path = URLString.getImageHidePath(getApplicationContext()) + "/" + System.currentTimeMillis() + ".pdf";
                try {
                    writeStreamToFile(getContentResolver().openInputStream(selectedMediaUri), path);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                ToastMsg.mToastMsg(getApplicationContext(), "You can only attach pdf or image", 1);
            }
        } else if (requestCode == CODE_Capture && resultCode == RESULT_OK && capturePath != null) {
            Bitmap captureBitmap = null;
            // The captured file is reduced through EncodeImage.ShrinkBitmap and then passed to
            // rotateImageIfRequired with the same path. If the rotation throws, the shrunk bitmap
            // is kept.
            captureBitmap = EncodeImage.ShrinkBitmap(capturePath.getAbsolutePath(), 600);
            try {
                captureBitmap = EncodeImage.rotateImageIfRequired(getApplicationContext(), captureBitmap, capturePath.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The processed photo is saved as a new timestamped JPEG, and that new file, not the
            // camera's temporary file, is what fills a slot.
            path = URLString.getImagePath(getApplicationContext()) + "/Image_" + (new Date()).getTime() + ".jpg";
            try {
                // saveBitmapFile throws for a null bitmap before opening any stream. No file then
                // exists at path, and no slot is filled.
                saveBitmapFile(path, captureBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (new File(path).exists()) {
            // The file reaches the dialog only while it is still showing. Otherwise the copy stays
            // on disk and no slot changes.
            if (labReportDialog != null) {
                if (labReportDialog.isShowing()) {
                    labReportDialog.addImage(path);
                }
            }
        } else {
            Log.e("File", "File not exist");
        }
    }

    // Get file extension from the content's mime type or from the file path.
    public String getFileExtension(Uri uri) {
        String extension = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = LabReport.this.getContentResolver();
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
        return extension;
    }

    // Copy the stream into the given file and close the stream.
    public void writeStreamToFile(InputStream in, String sPath) {
        try (OutputStream output = new FileOutputStream(new File(sPath))) {
            // Copies in chunks of up to 1 MiB until read returns -1. The output is closed by the
            // try block and the input by the finally block, whether or not the copy failed.
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90, replacing any file already at that path. The null
     * check comes first, so no output file is opened for a missing bitmap.
     */
    public static void saveBitmapFile(String filename, Bitmap bitmap) throws IOException {
        File file = new File(filename);
        if (bitmap == null) throw new IOException("not an image: " + filename);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
        }
    }
}
