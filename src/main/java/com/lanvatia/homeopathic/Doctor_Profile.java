/*
 * Loads a doctor-profile web page into a WebView, picking the Gujarati page when the stored
 * language contains "gu" and the default page otherwise. After the first layout pass, the top
 * layout's height is reset to half its measured width plus 130 pixels. MyBrowser keeps followed
 * links inside the same WebView.
 */
package com.lanvatia.homeopathic;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.utils.MySession;

public class Doctor_Profile extends AppCompatActivity {

    ImageView imgBack;
    RelativeLayout layTop;
    WebView webView;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.doctor_profile);

        imgBack = findViewById(R.id.imgBack);
        layTop = findViewById(R.id.layTop);
        webView = findViewById(R.id.webView);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String sUrl;
        // Lower-casing before the substring test means values such as "GU" or "gu-IN" both select
        // the Gujarati page.
        String lId = MySession.getLanguage(getApplicationContext()).toLowerCase();

        if (lId.contains("gu")) {
            sUrl="https://clinic.example//profile-guj.html";
        } else {
            sUrl="https://clinic.example//profile.html";
        }

        webView.loadUrl(sUrl);
        webView.setWebViewClient(new Doctor_Profile.MyBrowser());

        // The listener removes itself on its first call, so the height change runs once, after
        // layTop has real measurements; API levels below JELLY_BEAN only have the older
        // removeGlobalOnLayoutListener method.
        layTop.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                                layTop.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                layTop.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            int width=layTop.getMeasuredWidth();
                            int height = layTop.getMeasuredHeight();

                            // width/2 is integer division done before the float assignment, so a
                            // width of 1081 gives 540, plus 130 gives a height of 670.
                            float newheight = width/2;
                            newheight = newheight + 130 ;

                            layTop.getLayoutParams().height = Math.round(newheight);
                        }
                });

    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every requested URL is loaded in this same view, and returning true tells the
            // WebView the load has been handled, so links do not go to an external browser.
            view.loadUrl(url);
            return true;
        }
    }

}
