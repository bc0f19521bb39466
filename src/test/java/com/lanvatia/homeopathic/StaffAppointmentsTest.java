/*
 * Drives the staff appointment list as two staff accounts: date range, status filter, search, then
 * the details screen. expectRows polls until no search is running, the latest dialog is closed and
 * the row count matches. pickDate opens a date card, finds the DatePicker inside the dialog with
 * find and confirms it. seed reads today from the server state so that the date checks line up
 * with the seeded appointments.
 */
package com.lanvatia.homeopathic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.videocall.VideoCall_Activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** J16 staff appointment list (date range, status, search) and details, logged in as clinic staff. */
public class StaffAppointmentsTest extends AppTestBase {

    /**
     * The server's date, not the device's, is used so that ranges match the seeded appointments.
     */
    LocalDate today;

    @Before
    public void seed() throws Exception {
        resetServer();
        today = LocalDate.parse(serverState().getString("today"));
    }

    static int rows(Admin_Appointment_List a) {
        ListView list = a.findViewById(R.id.listView);
        // Returns -1 while no adapter is set, so "not loaded" is not confused with zero rows.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Waits for the load and search the last change started, then for the expected row count. */
    static void expectRows(Admin_Appointment_List a, int n) throws Exception {
        assertTrue("rows " + rows(a) + " != " + n, waitFor(() -> !a.isSearching && (latestDialog() == null || !latestDialog().isShowing()) && rows(a) == n, 15000));
    }

    static void pickDate(Admin_Appointment_List a, int card, LocalDate d) throws Exception {
        a.findViewById(card).performClick();
        AlertDialog dlg = (AlertDialog) latestDialog();
        // DatePicker months are zero-based, so March, month value 3, is passed as 2.
        find(dlg.getWindow().getDecorView(), DatePicker.class).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        settle(100);
        screenshot(a, "staff_date_picker");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls) {
        // A depth-first search that returns the first match in child order, or null if there is
        // none.
        if (cls.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    static <T extends android.app.Activity> T openRow(Admin_Appointment_List a, int pos) throws Exception {
        settle(200);
        ListView list = a.findViewById(R.id.listView);
        // The row's position is passed as both position and id.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        return startNext(a);
    }

    @Test
    public void staffListRangeStatusSearchAndDetails() throws Exception {
        HistoryLabReportTest.login("9000000001");
        Admin_Appointment_List a = Robolectric.buildActivity(Admin_Appointment_List.class).setup().get();
        // The default range is today only, which holds one appointment.
        expectRows(a, 1);
        String shown = texts(a.findViewById(R.id.listView));
        assertTrue(shown, shown.contains("Ramesh Patel") && shown.contains("10:00 AM") && shown.contains("Online")
                && shown.contains(ConvertDate.getCurrendDate()));
        screenshot(a, "staff_list_today");

        // A start date after the end date is rejected with a toast, and the start field keeps
        // today.
        pickDate(a, R.id.crdStart, today.plusDays(1));
        assertEquals(a.getString(R.string.startDateMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(ConvertDate.getCurrendDate(), ((TextView) a.findViewById(R.id.txtStart)).getText().toString());
        // Going back 40 days widens the range to three appointments.
        pickDate(a, R.id.crdStart, today.minusDays(40));
        expectRows(a, 3);
        screenshot(a, "staff_list_range");

        Spinner status = a.findViewById(R.id.spnStatus);
        // Expected rows per spinner index; index 0 (All) is checked after the loop.
        int[] expected = {3, 2, 0, 0, 1}; // All, Completed, Shifted, Canceled, Pending
        for (int i = 1; i < 5; i++) {
            status.setSelection(i);
            settle(100);
            expectRows(a, expected[i]);
        }
        status.setSelection(0);
        settle(100);
        expectRows(a, 3);

        ((EditText) a.findViewById(R.id.edSearch)).setText("kiran");
        expectRows(a, 1);
        assertTrue(texts(a.findViewById(R.id.listView)).contains("Kiran Shah"));
        screenshot(a, "staff_list_search");
        ((EditText) a.findViewById(R.id.edSearch)).setText("");
        expectRows(a, 3);
        // A row tapped while a search still runs opens the row shown there (Kiran's, the oldest).
        ((EditText) a.findViewById(R.id.edSearch)).setText("ramesh");
        ListView rows = a.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // selectedMap is a static holding the tapped row's data.
        assertEquals("Kiran Shah", Admin_Appointment_List.selectedMap.get(Admin_Appointment_List.Key_PatientName));
        // Discards the details screen this tap started, so the later openRow calls start from an
        // empty queue.
        shadowOf(a).getNextStartedActivity();
        ((EditText) a.findViewById(R.id.edSearch)).setText("");
        expectRows(a, 3);

        // Today's online appointment: both numbers, dial, video card, prescription for a doctor.
        Admin_Appointment_Details d = openRow(a, 2);
        assertEquals("9876543210, 9825000001", ((TextView) d.findViewById(R.id.txtMobileNo)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.crdVideoCall).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.layPrescription).getVisibility());
        settle(200);
        screenshot(d, "staff_details_online");
        d.findViewById(R.id.crdVoiceCall).performClick();
        Intent dial = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876543210", dial.getDataString());
        d.findViewById(R.id.crdVideoCall).performClick();
        assertTrue(waitFor(() -> shadowOf(d).peekNextStartedActivity() != null, 15000));
        assertEquals(VideoCall_Activity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        // The call room is the patient's mobile number, and the user id is 1.
        assertEquals("9876543210|1", VideoCall_Activity.sROOM + "|" + VideoCall_Activity.sUserID);

        // The personal one 20 days ago: no video card; the doctor sees its prescription.
        Admin_Appointment_Details p = openRow(a, 1);
        assertEquals(View.GONE, p.findViewById(R.id.crdVideoCall).getVisibility());
        assertEquals("Sulphur 30, 4 pills twice a day", ((TextView) p.findViewById(R.id.txtPrescription)).getText().toString());
    }

    @Test
    public void receptionistSeesNoPrescription() throws Exception {
        // This second staff account gets the same list, but its details screen hides the
        // prescription and still shows the video card.
        HistoryLabReportTest.login("9000000002");
        Admin_Appointment_List a = Robolectric.buildActivity(Admin_Appointment_List.class).setup().get();
        expectRows(a, 1);
        Admin_Appointment_Details d = openRow(a, 0);
        assertEquals("Ramesh Patel", ((TextView) d.findViewById(R.id.txtPatientName)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.layPrescription).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.crdVideoCall).getVisibility());
        settle(200);
        screenshot(d, "staff_details_receptionist");
    }
}
