/*
 * Shows an about page inside a WebView, choosing a Gujarati page or a default page from the stored
 * session language, with a back button that closes the screen. After the first layout pass, the
 * top layout's height is set once from its measured width. Links clicked in the page load in the
 * same WebView through MyBrowser.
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

public class About_Lanvatia extends AppCompatActivity {
    ImageView imgBack;
    RelativeLayout layTop;
    WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(About_Lanvatia.this);
        setContentView(R.layout.about_lanvatia);
        imgBack                     = (ImageView)findViewById(R.id.imgBack);
        layTop                      = (RelativeLayout) findViewById(R.id.layTop);
        webView                     = (WebView) findViewById(R.id.webView);

        // Any stored language that contains "gu", in any case, picks the Gujarati page; every
        // other value falls back to the default page.
        if (MySession.getLanguage(getApplicationContext()).toLowerCase().contains("gu")){
            webView.loadUrl("https://clinic.example//about-guj.html");
        }
        else {
            webView.loadUrl("https://clinic.example//about.html");
        }

        webView.setWebViewClient(new MyBrowser());


        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layTop.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself first so the height is set only once; changing
                    // the height starts another layout pass that would call it again.
                    layTop.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layTop.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int width  = layTop.getMeasuredWidth();
                layTop.getMeasuredHeight();
                // Integer division drops the odd pixel: a measured width of 1081 gives 540 + 130 =
                // 670 pixels of height.
                float h = ((width/2)+130);
                layTop.getLayoutParams().height = Math.round(h);
            }
        });


    }
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this view and returning true keeps navigation inside the WebView
            // instead of handing the link to another app.
            view.loadUrl(url);
            return true;
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
