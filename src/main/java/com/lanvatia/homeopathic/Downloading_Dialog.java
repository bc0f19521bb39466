/*
 * Downloads the file at the constructor's URL while the dialog shows a percentage. onCreate wires
 * the views and starts DownloadAsync through MyAsync. doInBackground streams the response into the
 * download folder and sends each chunk's percentage to onProgressUpdate on the UI thread. The task
 * returns an empty string for failure and the absolute path for success, and onPostExecute routes
 * on that one value. Back and outside touches cannot close the dialog, so only the cancel button
 * or the task's end closes it.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.ToastMsg;
import com.lanvatia.utils.URLString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into the app's download folder while showing its progress. On success the
 * dialog closes and onOpen gets the saved file's path; a failure or the cancel button closes it
 * and calls onCancel, and a partly written file is deleted.
 */
public class Downloading_Dialog extends Dialog {

    public Activity mActivity;
    String sUrl;
    private final onSelectListener onSelectListener;

    ProgressBar progressBar;
    TextView txtProgress;
    LinearLayout layCancel;
    /**
     * Set in onCreate right before the task starts; the cancel button reaches the running task
     * through this field.
     */
    DownloadAsync downloadAsync;

    public interface onSelectListener {
        void onCancel();

        void onOpen(String sPath);
    }

    /**
     * The listener must not be null, because every way out of the dialog calls it without a null
     * check.
     */
    public Downloading_Dialog(Activity activity, String url, onSelectListener onSelectListener) {
        super(activity, R.style.MYDIALOG);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = activity;
        sUrl = url;
        this.onSelectListener = onSelectListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloading_dialog);

        progressBar = findViewById(R.id.progressBar);
        txtProgress = findViewById(R.id.txtProgress);
        layCancel = findViewById(R.id.layCancel);

        progressBar.setMax(100);
        progressBar.setProgress(0);
        txtProgress.setText("0%");

        layCancel.setOnClickListener(v -> {
            // onPostExecute is not run for a cancelled task, so the listener is told here.
            downloadAsync.cancel(true);
            dismiss();
            onSelectListener.onCancel();
        });

        downloadAsync = new DownloadAsync();
        MyAsync.callAsync(downloadAsync);
    }

    private class DownloadAsync extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String sFolder = URLString.getDownload(mActivity);
            // With no usable download folder the task fails before any connection is opened.
            if (sFolder.equals("")) {
                return "";
            }
            // The file keeps the name the URL ends with, e.g. ".../Upload/3.pdf" gives "3.pdf".
            String sName = sUrl;
            // The query string is cut off first, so ".../3.pdf?v=2" still saves as "3.pdf". A URL
            // ending in "/" leaves an empty name, hence the fallback below. An existing file with
            // the same name is overwritten.
            if (sName.contains("?")) sName = sName.substring(0, sName.indexOf("?"));
            sName = sName.substring(sName.lastIndexOf("/") + 1);
            if (sName.equals("")) sName = "download";
            File file = new File(sFolder, sName);

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(sUrl).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                // Any status other than 200 counts as failure, and in that case the file has not
                // been created yet.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("Download", "HTTP " + connection.getResponseCode());
                    return "";
                }
                // -1 when the server sends no length; the bar then stays at 0 until done.
                long total = connection.getContentLength();
                long done = 0;
                InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Checked once per 8192-byte read, so a cancel stops the writing within
                        // one chunk; the partial file is deleted below.
                        if (isCancelled()) {
                            break;
                        }
                        output.write(buffer, 0, count);
                        done += count;
                        if (total > 0) {
                            // done and total are long, so done * 100 cannot overflow on large
                            // files; for example 4096 of 16384 bytes gives 25.
                            publishProgress((int) (done * 100 / total));
                        }
                    }
                } finally {
                    // Closing in finally releases both streams even when a read or write throws,
                    // before the outer catch deletes the file.
                    output.close();
                    input.close();
                }
                if (isCancelled()) {
                    file.delete();
                    return "";
                }
                return file.getAbsolutePath();
            } catch (Exception e) {
                Log.e("Download", e.toString());
                // A failure after the output stream opened can leave a partial file, so the file
                // is removed and the empty result reports failure.
                file.delete();
                return "";
            } finally {
                // Runs on every return path, including the early return on a bad HTTP status.
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            txtProgress.setText(values[0] + "%");
        }

        @Override
        protected void onPostExecute(String sPath) {
            // The dialog is closed before the listener runs, so the listener starts from a screen
            // without it.
            dismiss();
            if (sPath.equals("")) {
                ToastMsg.mToastMsg(mActivity, mActivity.getResources().getString(R.string.DownloadFailed), 1);
                onSelectListener.onCancel();
            } else {
                ToastMsg.mToastMsg(mActivity, mActivity.getResources().getString(R.string.DownloadSaved) + " " + sPath, 2);
                onSelectListener.onOpen(sPath);
            }
        }
    }
}
