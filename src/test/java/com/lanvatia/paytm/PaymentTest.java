/*
 * Pays for a saved appointment through the payment activity and checks what reaches the clinic
 * server for an unpaid and for a paid outcome. Before each test the server is reset, the token URL
 * is stored as Home stores it, and a 550 booking is saved on the first open day after the server's
 * today, keeping its GUIDC. pay() launches the payment screen with that GUIDC and amount, waits
 * until it sends the user back Home, and checks the token request. PaidGateway.set picks the
 * gateway's result, and the @After method sets it back to false so that a paid run does not carry
 * over to the next test.
 */
package com.lanvatia.paytm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lanvatia.homeopathic.AppTestBase;
import com.lanvatia.homeopathic.Home;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetDataFromUrl;
import com.lanvatia.utils.MySession;
import com.paytm.pgsdk.PaidGateway;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;

/** J8: paying for a saved appointment through the gateway stand-in; the outcome goes to the clinic server. */
public class PaymentTest extends AppTestBase {

    /**
     * The application context for MySession and intents; guidc holds the booking's GUIDC from the
     * save answer and serves as the payment's order id.
     */
    Context app = RuntimeEnvironment.getApplication();
    String guidc;

    /** Home's token URL (purl.txt, as Home stores it) and a 550 booking for Sita, saved as Appointment_confirm saves it. */
    @Before
    public void booked() throws Exception {
        resetServer();
        // Every newline is stripped from the fetched text so that only the URL is stored under
        // "CheckSumURL".
        MySession.set(app, GetDataFromUrl.GetData("https://clinic.example//purl.txt").replace("\n", ""), "CheckSumURL");
        JSONObject state = serverState();
        // Starts the day after the server's today and moves forward past Sundays and holiday
        // ranges. Example: if tomorrow is a Sunday, the Monday after it is used unless a holiday
        // covers that Monday.
        LocalDate day = LocalDate.parse(state.getString("today")).plusDays(1);
        while (day.getDayOfWeek() == DayOfWeek.SUNDAY || closed(state.getJSONArray("holidays"), day.toString())) day = day.plusDays(1);
        String saved = GetDataFromSVC.GetData("ED", "[{\"ColumnName\":\"AppointmentDate\",\"ColumnData\":\"" + day
                + "\"},{\"ColumnName\":\"PatientId\",\"ColumnData\":\"2\"},{\"ColumnName\":\"TimeSlotId\",\"ColumnData\":\"4\"},"
                + "{\"ColumnName\":\"TypeId\",\"ColumnData\":\"8\"},{\"ColumnName\":\"Consultation\",\"ColumnData\":\"Online\"},"
                + "{\"ColumnName\":\"TotalFees\",\"ColumnData\":\"550\"}]", "storeA_SaveAppointment");
        // The GUIDC comes from the first row of the "Table" array in the save answer.
        guidc = new JSONObject(saved).getJSONArray("Table").getJSONObject(0).getString("GUIDC");
    }

    /**
     * Dates in yyyy-MM-dd form sort as text in date order, so compareTo gives an inclusive range
     * check. Example: "2024-03-05" falls within StartDate "2024-03-05" and EndDate "2024-03-07"
     * and returns true.
     */
    static boolean closed(JSONArray holidays, String day) throws Exception {
        for (int i = 0; i < holidays.length(); i++) {
            JSONObject h = holidays.getJSONObject(i);
            if (day.compareTo(h.getString("StartDate")) >= 0 && day.compareTo(h.getString("EndDate")) <= 0) return true;
        }
        return false;
    }

    @After
    public void unpaidAgain() {
        PaidGateway.set(false);
    }

    /** Runs the payment screen as Appointment_confirm starts it, until it goes back Home. */
    Paytm_Activity pay() throws Exception {
        // The same extras that the confirm screen passes: PID is the booking GUIDC, RS is the
        // amount and ISTEST is "0".
        Intent i = new Intent(app, Paytm_Activity.class).putExtra("PID", guidc).putExtra("RS", "550").putExtra("ISTEST", "0");
        Paytm_Activity p = Robolectric.buildActivity(Paytm_Activity.class, i).setup().get();
        // The gateway round trip is over once the screen has started its next activity.
        assertTrue(waitFor(() -> shadowOf(p).peekNextStartedActivity() != null, 15000));
        Intent home = shadowOf(p).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // Home must be reached with FLAG_ACTIVITY_CLEAR_TOP while the payment screen finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && p.isFinishing());
        JSONObject token = serverState().getJSONArray("paymentTokens").getJSONObject(0);
        // The token request must carry the booking's GUIDC as the order id and 550 as the amount.
        assertEquals(guidc + " 550", token.getString("orderid") + " " + token.getString("amount"));
        return p;
    }

    static String stored(String guidc) throws Exception {
        JSONArray apps = serverState().getJSONArray("appointments");
        JSONObject pay = serverState().getJSONArray("payments").getJSONObject(0);
        // The first payment record must belong to this booking.
        assertEquals(guidc, pay.getString("TranscationId"));
        // Joins the newest appointment's PaymentStatus with the payment's IsSuccess and PaymentId,
        // for example "Failed false 0" for an unpaid run.
        return apps.getJSONObject(apps.length() - 1).getString("PaymentStatus") + " " + pay.getString("IsSuccess") + " " + pay.getString("PaymentId");
    }

    @Test
    public void unpaidIsReportedAndBackHome() throws Exception {
        Paytm_Activity p = pay();
        String shown = ((TextView) p.findViewById(R.id.txtStatus)).getText().toString();
        // The failure text starts with the PayFailed string and adds the gateway's reason, and the
        // same text is shown as the latest toast.
        assertTrue(shown, shown.startsWith(p.getString(R.string.PayFailed)) && shown.contains("stand-in"));
        assertEquals(shown, ShadowToast.getTextOfLatestToast());
        screenshot(p, "paytm_unpaid");
        assertEquals("Failed false 0", stored(guidc));
    }

    @Test
    public void paidIsReported() throws Exception {
        PaidGateway.set(true);
        Paytm_Activity p = pay();
        assertEquals(p.getString(R.string.PaySuccess), ((TextView) p.findViewById(R.id.txtStatus)).getText().toString());
        // A paid run stores "Paid", true, and a payment id made of "TXN" followed by the GUIDC's
        // hashCode.
        assertEquals("Paid true TXN" + guidc.hashCode(), stored(guidc));
    }
}
