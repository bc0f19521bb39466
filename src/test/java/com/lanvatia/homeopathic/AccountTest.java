/*
 * Each test drives real screens against the server left by resetServer, in English. The helpers
 * cover the verification step: shown() finds the showing VerifyDialog, smsCode() polls the SMS the
 * server recorded for its code, and login() runs Home's Login through that dialog and back to
 * Home. Screens opened by a click are picked up with startNext, and the caller pauses and stops
 * Home to match it going to the background. Results are checked on the screens, in MySession, in
 * the server state, in toasts and in the logs.
 */
package com.lanvatia.homeopathic;

import static com.lanvatia.homeopathic.StartHomeTest.ctx;
import static com.lanvatia.homeopathic.StartHomeTest.loginFromServer;
import static com.lanvatia.homeopathic.StartHomeTest.title;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvatia.utils.MySession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** J4 log out, J5 register, J6 log in (patient and staff). */
public class AccountTest extends AppTestBase {

    @Before
    public void seed() throws Exception {
        resetServer();
        MySession.setLanguage(ctx(), "en");
    }

    static Dialog shown(Class<?> cls) {
        Dialog found = null;
        // Does not stop at the first match, so the last dialog of the class that is still showing
        // wins; null if there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (cls.isInstance(d) && d.isShowing()) found = d;
        return found;
    }

    /** The code in the latest SMS the server recorded for the number (four digits at its end). */
    static String smsCode(String mobile) throws Exception {
        // A one-element array, because the lambda can only capture an effectively final local.
        String[] code = {null};
        assertTrue(waitFor(() -> {
            JSONArray sms = serverState().getJSONArray("sms");
            for (int i = 0; i < sms.length(); i++) {
                JSONObject s = sms.getJSONObject(i);
                // With no break, the latest SMS for the number wins. Its fixed text before the
                // code is stripped, leaving the code.
                if (s.getString("number").equals(mobile)) code[0] = s.getString("sms").replace("Dr. Arin Homoeopath App verification code is: ", "");
            }
            // waitFor keeps polling for up to 10 s until a code is found; if none arrives, the
            // assertion fails the test.
            return code[0] != null;
        }, 10000));
        return code[0];
    }

    /** A PNG of the screen with the dialog in front (a progress dialog shown after it is gone by then). */
    static void shot(Activity a, Dialog d, String name) throws Exception {
        // Settling first lets a progress dialog shown after it go away, then the dialog is shown
        // again in front for the picture.
        settle(300);
        d.show();
        screenshot(a, name);
    }

    static void type(View v, String text) {
        ((EditText) v).setText(text);
    }

    /** Home's Login, the number, the SMS code; back on Home (onRestart/onStart). */
    static Login_Activity login(ActivityController<Home> home, String mobile, String shot) throws Exception {
        home.get().findViewById(R.id.layLogin).performClick();
        Login_Activity login = startNext(home.get());
        home.pause().stop();
        type(login.findViewById(R.id.edMobile), mobile);
        login.findViewById(R.id.layLoginNow).performClick();
        Dialog verify = shown(VerifyDialog.class);
        assertNotNull(verify);
        String code = smsCode(mobile);
        // A screenshot is taken only when a name is given.
        if (shot != null) shot(login, verify, shot);
        type(verify.findViewById(R.id.edOTP), code);
        // The wait is not asserted, because login may not finish; Home is restarted only when it
        // does. Callers assert isFinishing themselves.
        waitFor(login::isFinishing, 10000);
        if (login.isFinishing()) home.restart().resume();
        return login;
    }

    @Test
    public void registerWithSmsCodeMakesAccountAndLogsIn() throws Exception {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        home.get().findViewById(R.id.layRegister).performClick();
        Signup_Activity signup = startNext(home.get());
        home.pause().stop();

        // With an empty name, the name field gets the error and no verify dialog appears.
        signup.findViewById(R.id.layRegisterNow).performClick(); // empty name
        EditText name = signup.findViewById(R.id.edName);
        assertEquals(signup.getString(R.string.EnterYourName), "" + name.getError());
        assertNull(shown(VerifyDialog.class));

        type(name, "Meena Desai");
        signup.findViewById(R.id.vDOB).performClick();
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months count from 0, so 4 is May. The form then shows 17-05-1990 and the
        // server stores 1990-05-17.
        datePicker(date.getWindow().getDecorView()).updateDate(1990, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        signup.findViewById(R.id.vGender).performClick();
        latestDialog().findViewById(R.id.layFemale).performClick();
        type(signup.findViewById(R.id.edMobile), "9111111111");
        type(signup.findViewById(R.id.edEmail), "meena@example.com");
        // The first click asks for permissions. A denial passed to onRequestPermissionsResult with
        // code 7 must not ask again, but a grant must open the chooser.
        signup.findViewById(R.id.imgUser).performClick(); // asks for storage first
        ShadowActivity.PermissionsRequest asked = shadowOf(signup).getLastRequestedPermission();
        signup.onRequestPermissionsResult(7, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame("a refusal is not asked again", asked, shadowOf(signup).getLastRequestedPermission());
        shadowOf(signup.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signup.onRequestPermissionsResult(7, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("granted: the picker opens", Intent.ACTION_CHOOSER, shadowOf(signup).getNextStartedActivityForResult().intent.getAction());
        // With storage now granted, the click goes straight to the chooser.
        signup.findViewById(R.id.imgUser).performClick(); // photo from the picker
        Intent pick = shadowOf(signup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        ImageView img = signup.findViewById(R.id.imgUser);
        assertNull(img.getDrawable());
        // A picked image URI returned as the activity result turns the empty ImageView into a
        // bitmap.
        shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(img.getDrawable() instanceof BitmapDrawable); // (Robolectric's MediaStore gives a stand-in bitmap)
        assertEquals("17-05-1990", ((TextView) signup.findViewById(R.id.edDOB)).getText().toString());
        assertEquals("Female", ((TextView) signup.findViewById(R.id.edGender)).getText().toString());
        screenshot(signup, "j5_signup_form");

        // With the form complete, the verify dialog opens. Typing the SMS code finishes the screen
        // with the success toast.
        signup.findViewById(R.id.layRegisterNow).performClick();
        Dialog verify = shown(VerifyDialog.class);
        String code = smsCode("9111111111");
        shot(signup, verify, "j5_verify_dialog");
        type(verify.findViewById(R.id.edOTP), code);
        assertTrue(waitFor(signup::isFinishing, 10000));
        assertEquals(signup.getString(R.string.SuccessfullyAccount), ShadowToast.getTextOfLatestToast());

        // The last patient row is the new account. The female choice is stored as Gender "2", and
        // its Id becomes the session's login Id.
        JSONArray patients = serverState().getJSONArray("patients");
        JSONObject p = patients.getJSONObject(patients.length() - 1);
        assertEquals("Meena Desai", p.getString("PatientName"));
        assertEquals("9111111111", p.getString("MobileNo"));
        assertEquals("1990-05-17", p.getString("DOB"));
        assertEquals("2", p.getString("Gender"));
        assertEquals("meena@example.com", p.getString("Email"));
        assertEquals(p.getString("Id"), MySession.getLogin(ctx(), Login_Activity.Key_Id));

        // Back on Home, the title greets the new user by name and the login bar is hidden.
        home.restart().resume();
        assertEquals("Welcome Meena Desai", title(home.get()));
        assertEquals(View.GONE, home.get().findViewById(R.id.layBottomLogin).getVisibility());
    }

    static DatePicker datePicker(View v) {
        // Depth-first search returning the first DatePicker found, or null.
        if (v instanceof DatePicker) return (DatePicker) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            DatePicker d = datePicker(((ViewGroup) v).getChildAt(i));
            if (d != null) return d;
        }
        return null;
    }

    @Test
    public void loginAsPatientThenAsStaffChangesHome() throws Exception {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        // After a patient login, the title and the session's city come from the server. The
        // appointment button is labelled for booking, the logout icon is shown, and the button
        // opens Appointment.
        assertTrue(login(home, "9876543210", "j6_login_verify").isFinishing());
        assertEquals("Welcome Ramesh Patel", title(home.get()));
        assertEquals("Ahmedabad", MySession.get(ctx(), "AddressCity"));
        String stored = MySession.getLoginResult(ctx());
        // The stored login result must not appear in any log message.
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) assertFalse(l.msg, l.msg.contains(stored));
        assertEquals(home.get().getString(R.string.book_appointment),
                ((TextView) home.get().findViewById(R.id.txtBookAppointment)).getText().toString());
        assertEquals(View.GONE, home.get().findViewById(R.id.layBottomLogin).getVisibility());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.imgRight).getVisibility());
        settle(500);
        screenshot(home.get(), "j6_home_patient");
        assertEquals(Appointment.class.getName(), ListsTest.opens(home.get(), R.id.layAppointment));

        // An empty login result counts as logged out, so a fresh Home starts without a user.
        MySession.setLoginResult(ctx(), ""); // logged out (J4)
        home = Robolectric.buildActivity(Home.class).setup();
        // For a staff number, the same button reads as the appointment list and opens
        // Admin_Appointment_List.
        assertTrue(login(home, "9000000001", null).isFinishing());
        assertEquals("Welcome Asha R Mehta", title(home.get()));
        assertEquals(home.get().getString(R.string.AppointmentList),
                ((TextView) home.get().findViewById(R.id.txtBookAppointment)).getText().toString());
        settle(500);
        screenshot(home.get(), "j6_home_staff");
        assertEquals(Admin_Appointment_List.class.getName(), ListsTest.opens(home.get(), R.id.layAppointment));
    }

    @Test
    public void loginBranches_wrongCodeAndUnknownNumber() throws Exception {
        Login_Activity login = Robolectric.buildActivity(Login_Activity.class).setup().get();
        // A 5-digit number is rejected on the field, before any verify dialog.
        type(login.findViewById(R.id.edMobile), "98765");
        login.findViewById(R.id.layLoginNow).performClick();
        assertEquals(login.getString(R.string.ValidMobile), "" + ((EditText) login.findViewById(R.id.edMobile)).getError());
        assertNull(shown(VerifyDialog.class));

        type(login.findViewById(R.id.edMobile), "9111111111");
        login.findViewById(R.id.layLoginNow).performClick();
        Dialog verify = shown(VerifyDialog.class);
        String code = smsCode("9111111111");
        EditText otp = verify.findViewById(R.id.edOTP);
        // The wrong code is chosen to differ from the real one: 1111 when the real code is 0000,
        // else 0000. The dialog stays open with the ValidOTP error.
        type(otp, code.equals("0000") ? "1111" : "0000");
        assertEquals(login.getString(R.string.ValidOTP), "" + otp.getError());
        assertTrue(verify.isShowing());
        type(otp, code);
        // The right code for a number with no account only shows the not-registered toast. The
        // screen stays open and no login is stored.
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
        assertEquals(login.getString(R.string.MobileNotRegistered), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals("", MySession.getLoginResult(ctx()));
    }

    @Test
    public void logoutAfterConfirmShowsLoggedOutHome() throws Exception {
        // Starts Home with a patient already logged in.
        loginFromServer("9876543210");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgRight).getVisibility());
        home.findViewById(R.id.imgRight).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) latestDialog();
        shot(home, confirm, "j4_logout_confirm");
        // Confirming clears the login and finishes Home. The Home it starts shows the logged-out
        // state: the login bar, no logout icon and the app name as title.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("", MySession.getLoginResult(ctx()));
        assertTrue(home.isFinishing());
        Home again = startNext(home);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layBottomLogin).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.imgRight).getVisibility());
        assertEquals(again.getString(R.string.app_name), title(again));
    }
}
