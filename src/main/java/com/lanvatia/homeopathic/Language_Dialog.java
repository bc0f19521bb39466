/*
 * Lets the user pick English or Gujarati, saves the choice in the session and applies it to the
 * activity's base resources and the default Locale. onCreate defaults an unset language to en,
 * checks the matching radio button and only then attaches the listeners, so that initial check
 * does not trigger a change. Selecting a button calls setLocale, which applies the code, dismisses
 * the dialog and calls onDone, but only when the language differs or the dialog is in first-time
 * mode. On first use, the cancel control applies English instead of simply closing.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.cardview.widget.CardView;

import com.lanvatia.utils.MySession;

import java.util.Locale;

public class Language_Dialog extends Dialog
{
    public Activity mActivity;
    private onSelectListener onSelectListener;
    CardView layCancel;
    RadioButton rdoEnglish, rdoGujarati;
    boolean isFirstTime = false;

    public Language_Dialog(Activity mActivity, boolean isFirstTime, Language_Dialog.onSelectListener onSelectListener)
    {
        super(mActivity, R.style.MYDIALOG);
        this.mActivity = mActivity;
        this.isFirstTime = isFirstTime;
        this.onSelectListener = onSelectListener;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches close the dialog without calling either listener
        // method.
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_dialog);
        rdoEnglish = findViewById(R.id.rdoEnglish);
        rdoGujarati = findViewById(R.id.rdoGujarati);
        layCancel = findViewById(R.id.layCancel);

        String lang = "" + MySession.getLanguage(mActivity);
        // Empty or "null" stored values are replaced with en and saved, so later comparisons in
        // setLocale see a real code.
        if(lang.equals("") || lang.equals("null"))
        {
            MySession.setLanguage(mActivity,"en");
            lang = "en";
        }

        if(lang.equals("gu"))
        {
            rdoGujarati.setChecked(true);
        }
        else
        {
            rdoEnglish.setChecked(true);
        }

        rdoEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    setLocale("en");
            }
        });
        rdoGujarati.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    setLocale("gu");
            }
        });
        layCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In first-time mode, cancel still sets a language, because setLocale always
                // applies the code when isFirstTime is set and then reports onDone.
                if(isFirstTime)
                {
                    setLocale("en");
                }
                else
                {
                    dismiss();
                    onSelectListener.onCancel();
                }
            }
        });
    }

    public void setLocale(String language_Code)
    {
        boolean isChanged = false;
        // Picking the language already stored does nothing and leaves the dialog open unless it is
        // in first-time mode. For example, with gu stored, tapping English saves en, applies it
        // and calls onDone.
        if(!language_Code.equals("" + MySession.getLanguage(mActivity)) || isFirstTime == true)
            isChanged = true;
        if(isChanged)
        {
            MySession.setLanguage(mActivity, language_Code);
            Resources resources = mActivity.getBaseContext().getResources();
            Configuration configuration1 = resources.getConfiguration();
            Locale locale = new Locale(language_Code);
            // Configuration.setLocale exists only from API 17; older devices assign the public
            // locale field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                configuration1.setLocale(locale);
            }
            else
            {
                configuration1.locale = locale;
            }
            Locale.setDefault(locale);
            // A copy that carries the locale is pushed into the base context's resources. Only
            // resources loaded after this call see the new language.
            Configuration configuration2 = new Configuration(configuration1);
            configuration2.locale = locale;
            mActivity.getBaseContext().getResources().updateConfiguration(configuration2, mActivity.getBaseContext().getResources().getDisplayMetrics());

            this.dismiss();
            onSelectListener.onDone();
        }
    }

    public interface onSelectListener
    {
        void onDone();
        void onCancel();
    }
}
