/*
 * Drives the booking and add-patient screens through Robolectric against the clinic server
 * replacement, which is reset and then logged into as 9876543210 before each test. The helpers
 * open Appointment, wait until its two tasks have finished and no progress dialog is set, tap day
 * chips and slots, move on to Appointment_confirm and apply coupons. The tests then check the
 * prices shown, the field errors and the rows the server stored. The helpers read Appointment's
 * static fields (p_PatientID, p_Date, p_Time, dayArray, the slot arrays, caseType) directly, so
 * each check depends on the screen publishing its current state there.
 */
package com.lanvatia.homeopathic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvatia.paytm.Paytm_Activity;
import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.HorizontalListView;
import com.lanvatia.utils.MySession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** J7 booking an appointment and J9 adding a patient, as patient login 9876543210 (Ramesh, Sita) against the clinic server. */
@Config(qualifiers = "w360dp-h900dp")
public class BookingTest extends AppTestBase {

    @Before
    public void seed() throws Exception {
        // The reset has to come before the login, because the login reads the storeA_Login answer
        // from the server and would otherwise pick up patients added by an earlier test.
        resetServer();
        login("9876543210");
    }

    /** Stores the server's storeA_Login answer and its first row's S-address through Login_Activity. */
    static void login(String mobile) throws Exception {
        // The mobile number is spliced into the JSON text without escaping, so it must be plain
        // digits.
        String result = GetDataFromSVC.GetData("ED", "[{\"ColumnName\":\"MobileNo\",\"ColumnData\":\"" + mobile + "\"}]", "storeA_Login");
        Context c = RuntimeEnvironment.getApplication();
        // The first row of Table becomes the stored address, so an answer with an empty Table
        // fails here at get(0).
        Login_Activity.setAddress(c, GetJsonData.getData(result, "Table").get(0));
        MySession.setLoginResult(c, result);
    }

    /** The booking screen is done loading for that patient: no task running and no progress dialog. */
    static boolean loaded(Appointment a, String patientId) {
        // All four conditions must hold on the same poll, so a finished task whose progress dialog
        // is still set does not count as loaded.
        return Appointment.p_PatientID.equals(patientId) && a.pd == null && done(a.timeAsync) && done(a.checkUserAsync);
    }

    static boolean done(Object task) {
        // A task that was never executed stays PENDING and never counts as done, so waiting on it
        // only ends once the screen has started it.
        return ((AsyncTask<?, ?, ?>) task).getStatus() == AsyncTask.Status.FINISHED;
    }

    static Appointment open(ActivityController<Appointment> ctrl, int patient) throws Exception {
        // setup() runs create, start and resume. The first wait expects patient "1", which is the
        // spinner's first entry.
        Appointment a = ctrl.setup().get();
        assertTrue(waitFor(() -> loaded(a, "1"), 20000));
        // The seeded patient ids are assumed to equal the spinner position plus one. For example,
        // position 1 is Sita and waits for id "2".
        if (patient > 0) {
            ((Spinner) a.findViewById(R.id.spnPatient)).setSelection(patient);
            assertTrue(waitFor(() -> loaded(a, "" + (patient + 1)), 20000));
        }
        return a;
    }

    /** Position of the first day chip after the server's today (so every slot is still ahead), not a Saturday if asked. */
    static int dayAfterToday(boolean notSaturday) throws Exception {
        // Today comes from the server rather than the device clock. The text compareTo orders the
        // dates correctly only because both sides are ISO yyyy-MM-dd strings of the same width.
        String today = serverState().getString("today");
        for (int i = 0; i < Appointment.dayArray.size(); i++) {
            HashMap<String, String> d = Appointment.dayArray.get(i);
            if (d.get(Appointment.Key_Date).compareTo(today) > 0 && !(notSaturday && d.get(Appointment.Key_Day).startsWith("Sat"))) return i;
        }
        // The method throws instead of returning -1, so a missing chip fails the test at this
        // point.
        throw new AssertionError("no such day chip");
    }

    static void pickDay(Appointment a, int i) throws Exception {
        HorizontalListView days = a.findViewById(R.id.listViewDay);
        // getChildAt counts laid-out children, so chip i must currently be on screen.
        days.performItemClick(days.getChildAt(i), i, i);
        // p_PatientID is read again on every poll, so the patient check always passes and this
        // waits only for the slot tasks that the tap restarted.
        assertTrue(waitFor(() -> loaded(a, Appointment.p_PatientID), 15000));
    }

    /**
     * The morning slots are searched before the evening ones, and the method returns the map
     * object held in the list. That lets pickSlot find its index with indexOf, and it returns null
     * for a time that is in neither list.
     */
    static HashMap<String, String> slot(String time) {
        for (HashMap<String, String> m : Appointment.timeMorningArray) if (m.get("Time").equals(time)) return m;
        for (HashMap<String, String> m : Appointment.timeEveningArray) if (m.get("Time").equals(time)) return m;
        return null;
    }

    /** Taps the slot in its grid and waits until it is the chosen one. */
    static void pickSlot(Appointment a, String time) throws Exception {
        // The AM/PM suffix decides which grid and which array to use. For example, "06:30 PM" uses
        // gridViewEvening.
        boolean morning = time.endsWith("AM");
        GridView grid = a.findViewById(morning ? R.id.gridViewMorning : R.id.gridViewEvening);
        int i = (morning ? Appointment.timeMorningArray : Appointment.timeEveningArray).indexOf(slot(time));
        grid.performItemClick(grid.getChildAt(i), i, i);
        assertTrue(waitFor(() -> time.equals(Appointment.p_Time), 5000));
    }

    static Appointment_confirm confirm(Appointment a) throws Exception {
        a.findViewById(R.id.layBOOKAPPOINTMENT).performClick();
        Appointment_confirm c = startNext(a);
        // An empty price means the fee has not arrived yet, so a non-empty price marks the confirm
        // screen as ready.
        assertTrue(waitFor(() -> !price(c).equals(""), 15000));
        return c;
    }

    static String price(Appointment_confirm c) {
        return ((TextView) c.findViewById(R.id.txtPrice)).getText().toString();
    }

    static void coupon(Appointment_confirm c, String code, boolean shot) throws Exception {
        c.findViewById(R.id.layCouponCode).performClick();
        // The dialog shown last is taken to be the coupon dialog that the tap just opened.
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edCouponCode)).setText(code);
        if (shot) {
            // The pause lets the dialog lay out before it is captured.
            settle(200);
            screenshot(c, "confirm_coupon_dialog");
        }
        d.findViewById(R.id.laySave).performClick();
        // This returns only after the dialog has closed, which the tests rely on for both accepted
        // and rejected codes.
        assertTrue(waitFor(() -> !d.isShowing(), 5000));
    }

    static boolean shows(Activity a, String text) {
        // The check is a substring match over every visible text, so a fragment such as a date
        // followed by a time can match inside a longer label.
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    static void pick(ListView list, int i) {
        list.performItemClick(list.getChildAt(i), i, i);
    }

    @Test
    public void bookFromHomeWithCourierCouponAndAddress() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The CheckSumURL session value being filled marks the home screen as done with its
        // start-up requests.
        assertTrue(waitFor(() -> !MySession.get(home, "CheckSumURL").equals(""), 20000));
        screenshot(home, "home");
        home.findViewById(R.id.layAppointment).performClick();
        // The next activity may be started after background work, so the test polls for it instead
        // of reading it at once.
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 5000));
        Appointment a = startNext(home);
        assertTrue(waitFor(() -> loaded(a, "1"), 20000));
        // caseType 0 is the old case. Ramesh already has appointments in the seed.
        assertEquals("Ramesh has appointments: old case", 0, Appointment.caseType);
        // The colour of the selected case label is saved so the new-case label can later be
        // compared against it.
        int selected = ((TextView) a.findViewById(R.id.txtOldCase)).getCurrentTextColor();
        int day = dayAfterToday(false);
        pickDay(a, day);
        String date = Appointment.p_Date;
        assertEquals("0", slot("09:30 AM").get("isBooked"));
        screenshot(a, "appointment_old_case");

        ((Spinner) a.findViewById(R.id.spnPatient)).setSelection(1);
        assertTrue(waitFor(() -> loaded(a, "2"), 20000));
        // Switching to Sita, who has no appointments, flips the screen to new case. The new-case
        // label must then take the saved selected colour.
        assertEquals("Sita has none: new case", 1, Appointment.caseType);
        assertEquals(selected, ((TextView) a.findViewById(R.id.txtNewCase)).getCurrentTextColor());
        // The same 09:30 slot reads as booked for a new case while 10:00 stays free, so
        // availability depends on the case type.
        assertEquals("not a new-case slot", "1", slot("09:30 AM").get("isBooked"));
        assertEquals("0", slot("10:00 AM").get("isBooked"));
        pickSlot(a, "10:00 AM");
        screenshot(a, "appointment_new_case_slot");

        // The price and date checks below use Western digits, so the confirm screen has to format
        // its figures without relying on the default locale.
        Locale.setDefault(new Locale("ar", "EG")); // the phone's own locale, as after a rotation
        Appointment_confirm c = confirm(a);
        assertTrue(shows(c, "New Case") && shows(c, "Sita Patel") && shows(c, ConvertDate.yyTOdd2(date) + " 10:00 AM"));
        HorizontalListView days = c.findViewById(R.id.listViewDays);
        // Chip 1 on the confirm screen picks the medicine days stored later as "30 Days".
        days.performItemClick(days.getChildAt(1), 1, 1);
        // 800 less 10% is 720, and Speed Post within Gujarat adds 50, which gives 770.
        assertEquals("800 less Sita's 10%, Speed Post in Gujarat", "₹770", price(c));
        coupon(c, "WRONG", true);
        assertTrue(waitFor(() -> shows(c, "Invalid coupon code"), 5000));
        // A rejected code leaves the price as it was.
        assertEquals("₹770", price(c));
        coupon(c, "SAVE10", false);
        // SAVE10 takes 10% off the whole 770, courier included, which gives 693.
        assertEquals("₹693", price(c));
        settle(2000);
        screenshot(c, "confirm_coupon");

        c.findViewById(R.id.layChangeAddress).performClick();
        Dialog address = latestDialog();
        EditText ad1 = address.findViewById(R.id.edAddress1), city = address.findViewById(R.id.edCity), pin = address.findViewById(R.id.edPincode);
        ad1.setText("");
        address.findViewById(R.id.laySave).performClick();
        // Each save checks one field in turn: an empty first address line, then an empty city,
        // then a four-digit pincode. The dialog stays open at each step.
        assertEquals(c.getString(R.string.enteraddress), ad1.getError());
        ad1.setText("12 Station Road");
        city.setText("");
        address.findViewById(R.id.laySave).performClick();
        assertEquals(c.getString(R.string.entercity), city.getError());
        city.setText("Pune");
        pin.setText("4110");
        address.findViewById(R.id.laySave).performClick();
        assertEquals(c.getString(R.string.enterPincode), pin.getError());
        settle(200);
        screenshot(c, "confirm_address_dialog");
        pin.setText("411001");
        // A six-digit pincode has to be entered before the five states are loaded, so the picker
        // is opened only after the list is full.
        assertTrue(waitFor(() -> c.stateArray.size() == 5, 5000));
        address.findViewById(R.id.layState).performClick();
        Dialog states = latestDialog();
        settle(200);
        screenshot(c, "confirm_state_list");
        // Row 1 of the state list is Maharashtra.
        pick(states.findViewById(R.id.listView), 1);
        assertFalse(states.isShowing());
        assertEquals("Maharashtra", ((EditText) address.findViewById(R.id.edState)).getText().toString());
        address.findViewById(R.id.laySave).performClick();
        assertFalse(address.isShowing());
        // Outside Gujarat the courier is 100, so 720 plus 100 is 820, and 10% off that is 738.
        assertEquals("out of state: 720 + 100, less 10%", "₹738", price(c));

        c.findViewById(R.id.layPaymentNow).performClick();
        // Paying finishes both the confirm screen and the booking screen behind it.
        assertTrue(waitFor(() -> c.isFinishing(), 15000));
        assertTrue(a.isFinishing());
        JSONArray apps = serverState().getJSONArray("appointments");
        // The new booking is the last row of the appointments array.
        JSONObject saved = apps.getJSONObject(apps.length() - 1);
        StringBuilder row = new StringBuilder();
        for (String k : new String[]{"AppointmentDate", "PatientId", "TimeSlotId", "TypeId", "Consultation", "MedicineDays",
                "TotalFees", "CourierName", "CourierCharge", "AddressCity", "StateId"}) row.append(saved.getString(k)).append('|');
        // PatientId 2 is Sita and TimeSlotId 2 is the 10:00 AM slot. The state picked earlier is
        // saved as StateId 2.
        assertEquals(date + "|2|2|8|Online|30 Days|738|Speed Post|100|Pune|2|", row.toString());
        Intent pay = shadowOf(c).getNextStartedActivity();
        assertEquals(Paytm_Activity.class.getName(), pay.getComponent().getClassName());
        // The payment screen receives the server's GUIDC for the booking as PID and the final fee
        // as RS.
        assertEquals(saved.getString("GUIDC"), pay.getStringExtra("PID"));
        assertEquals("738", pay.getStringExtra("RS"));

        // A fresh booking screen for Sita on the same day must now show 10:00 AM as booked.
        Appointment again = open(Robolectric.buildActivity(Appointment.class), 1);
        pickDay(again, day);
        assertEquals("1", slot("10:00 AM").get("isBooked"));
        screenshot(again, "appointment_slot_taken");
    }

    /** Chips: the next 7 days from the server's today without Sundays and the server's holidays; no evening slots on Saturdays. */
    @Test
    public void dayChipsAndSaturdaySlots() throws Exception {
        Appointment a = open(Robolectric.buildActivity(Appointment.class), 0);
        JSONObject state = serverState();
        Set<LocalDate> closed = new HashSet<>();
        JSONArray hol = state.getJSONArray("holidays");
        // Each holiday covers its StartDate through its EndDate inclusive, and every day in that
        // range is added to the closed set.
        for (int i = 0; i < hol.length(); i++)
            for (LocalDate d = LocalDate.parse(hol.getJSONObject(i).getString("StartDate"));
                 !d.isAfter(LocalDate.parse(hol.getJSONObject(i).getString("EndDate"))); d = d.plusDays(1)) closed.add(d);
        StringBuilder want = new StringBuilder();
        LocalDate d = LocalDate.parse(state.getString("today"));
        int sundays = 0, holidays = 0;
        // n counts only open days, so each skipped Sunday or holiday pushes the last chip one day
        // further. For example, starting on a Friday with one Sunday skipped, the seven chips span
        // eight days.
        for (int n = 0; n < 7; d = d.plusDays(1)) {
            if (d.getDayOfWeek() == DayOfWeek.SUNDAY) sundays++;
            else if (closed.contains(d)) holidays++;
            else { want.append(ConvertDate.getDayBoth(d.toString())).append('\n'); n++; }
        }
        // This guards that both skipping rules are actually exercised by the seed.
        assertTrue("the week ahead has a Sunday and a holiday", sundays > 0 && holidays > 0);
        // The chips' visible labels must match the expected labels line by line, in the same
        // order.
        assertEquals(want.toString(), texts(a.findViewById(R.id.listViewDay)));

        // Another day tapped just before, its request held up: the lists end with this day's slots alone.
        int day = dayAfterToday(true), other = day == 6 ? 5 : day + 1;
        ProxySelector direct = ProxySelector.getDefault();
        // Every connection lookup is delayed by 300 ms, so the first tap's request is still in
        // flight when the second tap arrives. The default selector is restored in the finally
        // block.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                try { Thread.sleep(300); } catch (InterruptedException ignored) { }
                return direct.select(uri);
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        HorizontalListView chips = a.findViewById(R.id.listViewDay);
        chips.performItemClick(chips.getChildAt(other), other, other);
        try { pickDay(a, day); } finally { ProxySelector.setDefault(direct); }
        // Five morning and four evening slots mean the lists hold only the last day's slots,
        // neither doubled nor replaced by the other day's answer.
        assertEquals(5, Appointment.timeMorningArray.size());
        assertEquals(4, Appointment.timeEveningArray.size());
        // The chips follow the device's date; a Saturday chip is put in so the rule runs whatever today is.
        LocalDate sat = LocalDate.parse(state.getString("today")).plusDays(1);
        while (sat.getDayOfWeek() != DayOfWeek.SATURDAY || closed.contains(sat)) sat = sat.plusDays(1);
        // Chip 6 is rewritten in place to the first open Saturday after the server's today, then
        // tapped.
        HashMap<String, String> chip = Appointment.dayArray.get(6);
        chip.put(Appointment.Key_Date, sat.toString());
        chip.put(Appointment.Key_Day, ConvertDate.getDayBoth(sat.toString()));
        pickDay(a, 6);
        assertEquals(5, Appointment.timeMorningArray.size());
        assertEquals(0, Appointment.timeEveningArray.size());
        // The slot area stays visible even though the evening list is empty.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layTimeSlot).getVisibility());
        screenshot(a, "appointment_saturday");
    }

    /** Fee: the larger of patient and slot discount, courier only online, coupons per case type in % or rupees, none in person. */
    @Test
    public void priceRules() throws Exception {
        Appointment a = open(Robolectric.buildActivity(Appointment.class), 0);
        // A non-Saturday day is chosen because the 06:30 PM evening slot is needed.
        pickDay(a, dayAfterToday(true));
        pickSlot(a, "06:30 PM");
        Appointment_confirm c = confirm(a);
        // 300 less the slot's 10% is 270, and Speed Post adds 50, which gives 320.
        assertEquals("300 less the slot's 10%, Speed Post in Gujarat", "₹320", price(c));
        coupon(c, "NEWCASE20", false);
        assertTrue("new-case coupon on an old case", waitFor(() -> shows(c, "Invalid coupon code"), 5000));
        assertEquals("₹320", price(c));
        coupon(c, "flat50", false);
        // flat50 takes a fixed 50 rupees off 320, which gives 270.
        assertEquals("₹270", price(c));
        assertEquals("320 - 50", ((TextView) c.findViewById(R.id.txtDiscount)).getText().toString());
        ((Spinner) c.findViewById(R.id.spnCourierType)).setSelection(1);
        settle(200);
        // City Courier's 40 replaces the 50, so 270 plus 40 less 50 is 260.
        assertEquals("City Courier 40 in state", "₹260", price(c));
        c.findViewById(R.id.layPersonal).performClick();
        assertEquals(View.GONE, c.findViewById(R.id.layCourierType).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.layCouponCode).getVisibility());
        // In person, the courier and the coupon both drop out, leaving 300 less 10%, which is 270.
        assertEquals("no courier, coupon dropped", "₹270", price(c));
        settle(1600);
        screenshot(c, "confirm_personal");
    }

    /** A slot booked meanwhile is refused with its message; a zero-fee booking is done at once, paid, with no gateway. */
    @Test
    public void takenSlotAndFreeBooking() throws Exception {
        Appointment a = open(Robolectric.buildActivity(Appointment.class), 0);
        pickDay(a, dayAfterToday(false));
        pickSlot(a, "11:00 AM");
        Appointment_confirm c = confirm(a);
        // Another booking for the same date and time slot is saved directly on the server while
        // the confirm screen is open.
        String other = GetDataFromSVC.GetData("ED", "[{\"ColumnName\":\"AppointmentDate\",\"ColumnData\":\"" + Appointment.p_Date
                + "\"},{\"ColumnName\":\"PatientId\",\"ColumnData\":\"3\"},{\"ColumnName\":\"TimeSlotId\",\"ColumnData\":\"4\"},"
                + "{\"ColumnName\":\"TypeId\",\"ColumnData\":\"9\"},{\"ColumnName\":\"Consultation\",\"ColumnData\":\"Personal\"}]", "storeA_SaveAppointment");
        assertTrue(other, other.contains("Success"));
        c.findViewById(R.id.layPaymentNow).performClick();
        assertTrue(waitFor(() -> "Time slot not available.".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // A refused booking leaves the confirm screen open and stores nothing more.
        assertFalse(c.isFinishing());
        assertEquals("seed and the other's", 4, serverState().getJSONArray("appointments").length());

        // Only the confirm screen is closed, so the same booking screen is reused for the next
        // slot.
        c.finish();
        pickSlot(a, "11:30 AM");
        Appointment_confirm free = confirm(a);
        coupon(free, "FREE100", false);
        assertEquals("₹0", price(free));
        free.findViewById(R.id.layPaymentNow).performClick();
        // A zero fee completes the booking straight away.
        assertTrue(waitFor(() -> free.isFinishing(), 15000));
        assertEquals(free.getString(R.string.SuccApp), ShadowToast.getTextOfLatestToast());
        // No activity is started, so no payment gateway is opened.
        assertEquals(null, shadowOf(free).getNextStartedActivity());
        JSONObject state = serverState();
        // Row 4 is the fifth appointment, the one added after the four checked above.
        JSONObject saved = state.getJSONArray("appointments").getJSONObject(4);
        assertEquals("5|0|Paid", saved.getString("TimeSlotId") + "|" + saved.getString("TotalFees") + "|" + saved.getString("PaymentStatus"));
        assertEquals("true", state.getJSONArray("payments").getJSONObject(0).getString("IsSuccess"));
    }

    /** J9: a patient added from the booking screen, with the city picker and a date of birth, shows in its spinner. */
    @Test
    public void addPatientWithCityPicker() throws Exception {
        // The controller is kept so the booking screen can be restarted after the patient is
        // added.
        ActivityController<Appointment> ctrl = Robolectric.buildActivity(Appointment.class);
        Appointment a = open(ctrl, 0);
        a.findViewById(R.id.layAddPatient).performClick();
        // The booking screen is paused and stopped, as Android would do when another screen covers
        // it.
        ctrl.pause().stop();
        AddPatiant add = startNext(a);
        add.findViewById(R.id.layAddNow).performClick();
        EditText name = add.findViewById(R.id.edName);
        // An empty name is flagged, and the patient count stays at three.
        assertEquals(add.getString(R.string.EnterYourName), name.getError());
        assertTrue(serverState().getJSONArray("patients").length() == 3);

        add.findViewById(R.id.vCity).performClick();
        City_Activity cities = startNext(add);
        ListView list = cities.findViewById(R.id.listView);
        // The test waits until the adapter is set and holds all nine cities before typing.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9, 15000));
        ((EditText) cities.findViewById(R.id.edSearch)).setText("sur");
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        screenshot(cities, "city_picker");
        pick(list, 0);
        assertTrue(cities.isFinishing());
        // The test delivers the picker's result to the add screen itself, matched to the intent
        // that was started for a result.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertEquals("Surat", ((EditText) add.findViewById(R.id.edCity)).getText().toString());

        add.findViewById(R.id.vDOB).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(1990, 4, 15);
        settle(200);
        screenshot(add, "add_patient_dob");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("15-05-1990", ((EditText) add.findViewById(R.id.edDOB)).getText().toString());
        name.setText("Meena Patel");
        screenshot(add, "add_patient");
        add.findViewById(R.id.layAddNow).performClick();
        assertTrue(waitFor(() -> add.isFinishing(), 15000));
        assertEquals(add.getString(R.string.Successfullyadded), ShadowToast.getTextOfLatestToast());
        JSONArray patients = serverState().getJSONArray("patients");
        JSONObject p = patients.getJSONObject(patients.length() - 1);
        // The server stores the date of birth as yyyy-MM-dd and takes the mobile number from the
        // login.
        assertEquals("Meena Patel|1990-05-15|Surat|9876543210", p.getString("PatientName") + "|" + p.getString("DOB") + "|" + p.getString("CityName") + "|" + p.getString("MobileNo"));

        // Restarting the screen reloads its patients. The spinner should grow to three entries and
        // reset to patient "1".
        ctrl.restart().resume();
        Spinner spinner = a.findViewById(R.id.spnPatient);
        assertTrue(waitFor(() -> spinner.getAdapter().getCount() == 3 && loaded(a, "1"), 20000));
        assertEquals("Meena Patel", spinner.getAdapter().getItem(2));
        screenshot(a, "appointment_three_patients");
    }
}
