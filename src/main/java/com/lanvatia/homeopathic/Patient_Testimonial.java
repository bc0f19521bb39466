/*
 * Shows a web page in a WebView under a header whose left image closes the activity and whose
 * right image is hidden. The saved language setting picks which of two pages loads. Links followed
 * inside the page keep loading in the same WebView.
 */
package com.lanvatia.homeopathic;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.utils.MySession;

public class Patient_Testimonial extends AppCompatActivity {

    WebView webView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper so resources resolve in the app's chosen
        // language rather than the device default.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);

        setContentView(R.layout.patient_testimonial);

        ImageView imgLeft = findViewById(R.id.imgLeft);
        ImageView imgRight = findViewById(R.id.imgRight);
        TextView txtTitle = findViewById(R.id.txtTitle);

        txtTitle.setText(getResources().getString(R.string.Specialty));

        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);

        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webView = findViewById(R.id.webView);
        // The stored language is lower-cased before the substring test, so any value containing
        // "gu" in either case loads the first page. Every other value loads the default page.
        if (MySession.getLanguage(getApplicationContext()).toLowerCase().contains("gu")) {
            webView.loadUrl("https://clinic-site.example//specialty-guj.html");
        } else {
            webView.loadUrl("https://clinic-site.example//specialty.html");
        }
        // This client is set after loadUrl has started the first page, and it handles the links
        // the user follows from there.
        webView.setWebViewClient(new MyBrowser());
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
