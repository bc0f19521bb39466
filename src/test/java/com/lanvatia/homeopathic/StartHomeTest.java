/*
 * Drives the app's first start, Home, the language change and the call button under Robolectric
 * against the test server. Each test first calls resetServer() and then sets the MySession values
 * it needs before Home is built. Home's refresh is watched through what it stores in MySession,
 * what it writes to the server state and what it shows. The small helpers read Home's title, count
 * indicator dots and find a showing alert, while waiting, settling, screenshots and text dumps
 * come from AppTestBase.
 */
package com.lanvatia.homeopathic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/** J1 first run and Home, J2 Home's refresh, J3 language change, J15 calling the clinic. */
public class StartHomeTest extends AppTestBase {

    /**
     * The Robolectric application, used as the context for every MySession read and write in these
     * tests.
     */
    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    @Before
    public void seed() throws Exception {
        resetServer();
    }

    /** Stores the server's storeA_Login answer for the number, as the login screen does. */
    static void loginFromServer(String mobile) {
        // Sends a one-element array built by OB.SetData as the storeA_Login call and stores the
        // raw answer unparsed with setLoginResult.
        MySession.setLoginResult(ctx(), GetDataFromSVC.GetData("ED", "[" + OB.SetData("MobileNo", mobile) + "]", "storeA_Login"));
    }

    static String title(Home home) {
        return ((TextView) home.findViewById(R.id.txtTitle)).getText().toString();
    }

    /**
     * Returns the largest child count found at any depth below v, which serves as the number of
     * indicator dots; a plain view or an empty group gives 0. Example: a group holding 3 childless
     * dots gives max(3, 0) = 3.
     */
    static int dots(View v) {
        if (!(v instanceof ViewGroup)) return 0;
        ViewGroup g = (ViewGroup) v;
        int n = 0;
        for (int i = 0; i < g.getChildCount(); i++) n = Math.max(n, Math.max(g.getChildCount(), dots(g.getChildAt(i))));
        return n;
    }

    /**
     * Returns the first recorded dialog that is an AlertDialog and still showing, so dismissed
     * alerts are passed over; it gives null when none is up.
     */
    static AlertDialog shownAlert() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
        return null;
    }

    @Test
    public void firstRunAsksLanguageThenHomeShowsBannersAndVersion() throws Exception {
        // On a fresh session MainActivity opens Language_Dialog with English already checked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = latestDialog();
        assertTrue(d instanceof Language_Dialog && d.isShowing());
        assertTrue(((RadioButton) d.findViewById(R.id.rdoEnglish)).isChecked());
        screenshot(main, "j1_first_run_language");
        d.findViewById(R.id.layCancel).performClick(); // first run: keeps English and goes on
        // Cancelling the dialog still stores "en" and finishes MainActivity, whose next started
        // activity is the Home intent used below.
        assertEquals("en", MySession.getLanguage(ctx()));
        assertTrue(main.isFinishing());

        List<Runnable> held = new ArrayList<>(); // the first load waits until Home is left and back
        // While this executor is in place, tasks are queued in held instead of running, so the
        // first load cannot finish before Home goes through pause, stop, restart and resume.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<Home> first = Robolectric.buildActivity(Home.class, shadowOf(main).getNextStartedActivity()).setup();
        first.pause().stop().restart().start().resume();
        // The thread pool is restored first so tasks started from now on run at once, and then the
        // held tasks are released in the order they were queued.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Home home = first.get();
        ViewPager pager = home.findViewById(R.id.viewPager);
        // The load is done when the pager has an adapter with the three pages.
        assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3, 15000));
        // A progress dialog still showing would mean the first load never completed.
        assertTrue("no progress left up", waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(p -> p instanceof ProgressDialog && p.isShowing()), 15000));
        JSONArray banners = serverState().getJSONArray("banners");
        // The first banner heading in the server state must appear on one of the pages.
        assertTrue(texts(pager).contains(banners.getJSONObject(0).getString("BannerHeading")));
        assertEquals(3, dots(home.findViewById(R.id.worm_dots_indicator)));
        assertEquals("1.0.58", ((TextView) home.findViewById(R.id.txtAppVersion)).getText().toString());
        assertEquals(home.getString(R.string.app_name), title(home));
        // With no login stored, the bottom login bar is visible and the right icon stays hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layBottomLogin).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.imgRight).getVisibility());
        settle(1500);
        screenshot(home, "j1_home_en");

        // a later start goes straight to Home
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Now that a language is stored, MainActivity skips the dialog and starts Home directly.
        assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeRefreshStoresSettingsUploadsTokenAndShowsVideoTile() throws Exception {
        // Seeds the session as a logged-in patient with an access token and the update flag set,
        // before Home's refresh runs.
        MySession.setLanguage(ctx(), "en");
        loginFromServer("9876543210");
        MySession.setAccessToken(ctx(), "token-j2");
        MySession.setIsUpdate(ctx(), "1");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The refresh is complete once the version 58 is stored and the video tile for the
        // patient's appointment is shown.
        assertTrue(waitFor(() -> MySession.getVersion(ctx()) == 58
                && home.findViewById(R.id.layVideoCall).getVisibility() == View.VISIBLE, 15000));
        // The refresh clears the update flag.
        assertFalse(MySession.getIsUpdate(ctx()));
        assertEquals("https://clinic.example/paytm/token", MySession.get(ctx(), "CheckSumURL"));
        assertEquals("clinic.example", MySession.get(ctx(), "IP"));
        assertEquals("turn:clinic.example:3478", MySession.get(ctx(), "ICE_IP"));
        assertEquals("user", MySession.get(ctx(), "ICE_Username"));
        assertEquals("pass", MySession.get(ctx(), "ICE_Password"));
        // The token upload shows up as the first device row, carrying UID "1" and the stored
        // access token.
        JSONObject device = serverState().getJSONArray("devices").getJSONObject(0);
        assertEquals("1", device.getString("UID"));
        assertEquals("token-j2", device.getString("UserRegistrationId"));
        assertEquals("Welcome Ramesh Patel", title(home));
        assertEquals(View.GONE, home.findViewById(R.id.layBottomLogin).getVisibility());
        assertNull(shownAlert()); // 58 is the installed version
        screenshot(home, "j2_home_patient_video_tile");
    }

    @Test
    public void refreshBranches_newerServerVersionPrompts_farAppointmentHidesVideoTile() throws Exception {
        MySession.setLanguage(ctx(), "en");
        loginFromServer("9876500000"); // Kiran: only an appointment 40 days ago
        // Posts JSON to the test server so that aver.txt answers 59, which makes the refresh store
        // a version newer than the installed 58.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://clinic.example/__texts").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) { os.write("{\"aver.txt\":\"59\"}".getBytes("UTF-8")); }
        assertEquals(200, c.getResponseCode());

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The update prompt is the alert that the refresh opens.
        assertTrue(waitFor(() -> shownAlert() != null, 15000));
        AlertDialog prompt = shownAlert();
        assertEquals(59, MySession.getVersion(ctx()));
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("App is out dated"));
        screenshot(home, "j2_update_prompt");
        // The positive button opens the app's store page through a market: link.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.lanvatia.homeopathic", store.getDataString());
        // The only appointment lies in the past, so the video tile stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.layVideoCall).getVisibility());
        assertEquals(0, serverState().getJSONArray("devices").length()); // no token flagged
    }

    @Test
    public void languageIconRestartsAppInGujarati() throws Exception {
        MySession.setLanguage(ctx(), "en");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        String english = title(home);
        // The language icon at the top right opens the same Language_Dialog as the first run.
        home.findViewById(R.id.imgRight3).performClick();
        Dialog d = latestDialog();
        assertTrue(d instanceof Language_Dialog && d.isShowing());
        settle(300);
        screenshot(home, "j3_language_dialog");
        // Picking Gujarati stores "gu", closes the dialog and finishes Home to restart the app.
        d.findViewById(R.id.rdoGujarati).performClick();
        assertEquals("gu", MySession.getLanguage(ctx()));
        assertFalse(d.isShowing());
        assertTrue(home.isFinishing());

        // startNext follows the restart chain, Home to MainActivity and then MainActivity to a new
        // Home.
        MainActivity main = startNext(home);
        Home gu = startNext(main);
        // The expected strings are read through a context set to the Gujarati locale, so they do
        // not depend on the test's own locale.
        Configuration conf = new Configuration(ctx().getResources().getConfiguration());
        conf.setLocale(new Locale("gu"));
        Context guCtx = ctx().createConfigurationContext(conf);
        // Checks that the Gujarati app name differs from the English one; otherwise the title
        // check that follows would prove nothing.
        assertNotEquals(english, guCtx.getString(R.string.app_name));
        assertEquals(guCtx.getString(R.string.app_name), title(gu));
        assertTrue(texts(gu.getWindow().getDecorView()).contains(guCtx.getString(R.string.lbl_health_tips)));
        ViewPager pager = gu.findViewById(R.id.viewPager);
        assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3, 15000));
        settle(1500);
        screenshot(gu, "j3_home_gu");

        About_Lanvatia about = Robolectric.buildActivity(About_Lanvatia.class).setup().get();
        WebView web = about.findViewById(R.id.webView);
        // The About screen also follows the stored language and loads the Gujarati page.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/about-guj.html"));
    }

    @Test
    public void callButtonOpensDialerForEitherLine() throws Exception {
        MySession.setLanguage(ctx(), "en");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Each dial URI pairs by index with the row in ids, so row i must dial lines[i].
        String[] lines = {"tel:+910000000001", "tel:+910000000002"};
        int[] ids = {R.id.layAppointment, R.id.layAssistant};
        for (int i = 0; i < 2; i++) {
            // The dialog is reopened on each pass because tapping a row closes it.
            home.findViewById(R.id.faCall).performClick();
            Dialog d = latestDialog();
            assertTrue(d instanceof Home.PhoneCallDialog && d.isShowing());
            settle(300);
            if (i == 0) screenshot(home, "j15_call_dialog");
            d.findViewById(ids[i]).performClick();
            assertFalse(d.isShowing());
            Intent dial = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(lines[i], dial.getDataString());
        }
    }
}
