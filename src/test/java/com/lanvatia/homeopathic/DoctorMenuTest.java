/*
 * Checks the doctor menu's web pages, its team list and feedback dialog, then the patient picker
 * dialog, the specialty page and the Test screen's two call buttons. The server is reset before
 * each test. Web pages are checked through the URL their WebView loaded last, which switches to a
 * "-guj" page once the stored language is "gu". The language is stored in the session, so each
 * test sets it back to "en".
 */
package com.lanvatia.homeopathic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MySession;
import com.lanvatia.videocall.VideoCall_Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

/** J12 doctor menu (about, profile, team, feedback) and J22 (patient picker, specialty page, Test screen). */
public class DoctorMenuTest extends AppTestBase {

    @Before
    public void seed() throws Exception {
        resetServer();
    }

    static String url(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** Opens the page a menu panel leads to. */
    static Activity open(Activity menu, int panel) throws Exception {
        menu.findViewById(panel).performClick();
        return startNext(menu);
    }

    @Test
    public void doctorMenuPagesTeamAndFeedback() throws Exception {
        // The feedback dialog later prefills this same mobile number.
        HistoryLabReportTest.login("9876543210");
        Doc_Profile_Main menu = Robolectric.buildActivity(Doc_Profile_Main.class).setup().get();
        settle(1800);
        screenshot(menu, "doctor_menu");
        Activity about = open(menu, R.id.layAbout);
        // The doubled slash is part of the URL exactly as the screen builds it.
        assertEquals("https://clinic.example//about.html", url(about));
        settle(300);
        screenshot(about, "doctor_about");
        assertEquals("https://clinic.example//profile.html", url(open(menu, R.id.layDocProfile)));
        MySession.setLanguage(menu, "gu");
        // The language is read when a page opens, so the same panels now lead to the Gujarati
        // pages.
        assertEquals("https://clinic.example//about-guj.html", url(open(menu, R.id.layAbout)));
        assertEquals("https://clinic.example//profile-guj.html", url(open(menu, R.id.layDocProfile)));
        MySession.setLanguage(menu, "en");

        Activity team = open(menu, R.id.layTeam);
        settle(300);
        String shown = texts(team.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Dr. Arin Valdor") && shown.contains("B.H.M.S"));
        screenshot(team, "doctor_team");

        menu.findViewById(R.id.layFeedback).performClick();
        Dialog fb = latestDialog();
        EditText name = fb.findViewById(R.id.edName), mobile = fb.findViewById(R.id.edMobile), msg = fb.findViewById(R.id.edMessage);
        assertEquals("9876543210", mobile.getText().toString());
        mobile.setText("98765");
        msg.setText("Very helpful clinic staff");
        fb.findViewById(R.id.laySubmit).performClick();
        // Each submit reports the first failing field: the empty name first, then the five-digit
        // mobile number.
        assertEquals(menu.getString(R.string.EnterName), String.valueOf(name.getError()));
        name.setText("Ramesh Patel");
        fb.findViewById(R.id.laySubmit).performClick();
        assertEquals(menu.getString(R.string.EnterMobile), String.valueOf(mobile.getError()));
        settle(300);
        screenshot(menu, "doctor_feedback_error");
        // Neither failed submit stored any feedback.
        assertEquals(0, serverState().getJSONArray("feedback").length());

        mobile.setText("9876543210");
        fb.findViewById(R.id.laySubmit).performClick();
        // A valid submit closes the dialog and stores one feedback row.
        assertTrue(waitFor(() -> !fb.isShowing(), 15000));
        assertEquals(menu.getString(R.string.FeedbackSubmited), ShadowToast.getTextOfLatestToast());
        JSONObject row = serverState().getJSONArray("feedback").getJSONObject(0);
        assertEquals("Ramesh Patel|9876543210|Very helpful clinic staff",
                row.getString("Name") + "|" + row.getString("MobileNo") + "|" + row.getString("Message"));
    }

    @Test
    public void patientPickerSpecialtyAndTestScreen() throws Exception {
        // A third patient is added for the same mobile number straight on the server, and its new
        // id is kept for the picker check.
        String added = GetDataFromSVC.GetData("ED", "[{\"ColumnName\":\"Name\",\"ColumnData\":\"Mohan Patel\"},"
                + "{\"ColumnName\":\"Mobile\",\"ColumnData\":\"9876543210\"},{\"ColumnName\":\"Gender\",\"ColumnData\":\"1\"}]",
                "storeA_PatientDetails");
        String newId = GetJsonData.getData(added, "Table").get(0).get("Id");
        ArrayList<HashMap<String, String>> patients = GetJsonData.getData(GetDataFromSVC.GetData("ED",
                "[{\"ColumnName\":\"MobileNo\",\"ColumnData\":\"9876543210\"}]", "storeA_Login"), "Table");
        assertEquals(3, patients.size());

        // The class is named in full because org.junit.Test is imported.
        com.lanvatia.homeopathic.Test screen = Robolectric.buildActivity(com.lanvatia.homeopathic.Test.class).setup().get();
        // The one-element array lets the anonymous listener record its result.
        String[] picked = {null};
        Patient_List_Dialog.onSelectListener l = new Patient_List_Dialog.onSelectListener() {
            public void onCancel() { picked[0] = "cancel"; }
            public void onOpen(String id) { picked[0] = id; }
        };
        Patient_List_Dialog dialog = new Patient_List_Dialog(screen, patients, l);
        dialog.show();
        settle(300);
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ramesh Patel") && shown.contains("Sita Patel") && shown.contains("Mohan Patel"));
        // With only three patients, the fourth card is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.crdP4).getVisibility());
        screenshot(screen, "patient_list_dialog");
        // The third card reports its patient's id and closes the dialog.
        dialog.findViewById(R.id.crdP3).performClick();
        assertEquals(newId, picked[0]);
        assertTrue(!dialog.isShowing());
        Patient_List_Dialog again = new Patient_List_Dialog(screen, patients, l);
        again.show();
        // A tap on the dialog's main layout cancels it.
        again.findViewById(R.id.layMain).performClick();
        assertEquals("cancel", picked[0]);

        Patient_Testimonial page = Robolectric.buildActivity(Patient_Testimonial.class).setup().get();
        assertEquals("https://clinic-site.example//specialty.html", url(page));
        screenshot(page, "patient_testimonial");
        MySession.setLanguage(page, "gu");
        assertEquals("https://clinic-site.example//specialty-guj.html",
                url(Robolectric.buildActivity(Patient_Testimonial.class).setup().get()));
        MySession.setLanguage(page, "en");

        // The Test screen's two buttons: a speed check, then the call as doctor (1) or patient (0).
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        screenshot(screen, "test_screen");
        String[] users = {"1", "0"};
        for (int i = 0; i < 2; i++) {
            buttons.getChildAt(i).performClick();
            // The call screen may start after background work, so the test polls for it.
            assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 15000));
            Intent call = shadowOf(screen).getNextStartedActivity();
            assertEquals(VideoCall_Activity.class.getName(), call.getComponent().getClassName());
            // Both buttons use room 123456. The first signs in as user "1" and the second as user
            // "0".
            assertEquals("123456|" + users[i], VideoCall_Activity.sROOM + "|" + VideoCall_Activity.sUserID);
        }
    }
}
