/*
 * Drives the patient-side appointment history and lab report screens under Robolectric, after
 * resetServer, checking what each screen lists, shows and starts. Each test first stores a login
 * answer fetched from the server through login, then builds the activity and polls with waitFor
 * until its background load has filled the list or shown the no-data layout. The lab report test
 * runs its steps in a fixed order: add dialog, camera and file-picker results, save, zoom dialog,
 * then download dialog. Each step relies on views, dialogs or server state left by the one before.
 * The helpers pinch and two synthesize a two-finger spread, and scaleOf reads the resulting zoom
 * back from the image matrix.
 */
package com.lanvatia.homeopathic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.TouchImageView;
import com.lanvatia.utils.URLString;
import com.lanvatia.videocall.VideoCall_Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

/** J10 appointment history and J11 lab reports, run as a logged-in patient against the clinic server. */
public class HistoryLabReportTest extends AppTestBase {

    @Before
    public void seed() throws Exception {
        // Every test starts from the same seeded data, so the report at index 0 and the empty
        // second patient hold in each test.
        resetServer();
    }

    /** Stores the server's own storeA_Login answer, as Login_Activity does. */
    static void login(String mobile) {
        // The server's storeA_Login answer for this mobile number is stored in MySession, so
        // activities built afterwards see that user as logged in. The column array is built by
        // string concatenation, so the mobile value must not contain a quote.
        MySession.setLoginResult(RuntimeEnvironment.getApplication(), GetDataFromSVC.GetData("ED",
                "[{\"ColumnName\":\"MobileNo\",\"ColumnData\":\"" + mobile + "\"}]", "storeA_Login"));
    }

    /**
     * True once the first load has ended either way: the no-data layout is visible, or the list
     * has at least one child row. It is used as the wait condition because either outcome is valid
     * for some accounts.
     */
    static boolean loaded(Activity a) {
        return a.findViewById(R.id.layNoData).getVisibility() == View.VISIBLE
                || ((ListView) a.findViewById(R.id.listView)).getChildCount() > 0;
    }

    @Test
    public void historyPerPatientWithVideoCard() throws Exception {
        // This account's seeded history holds a pending online appointment for today and a
        // completed one.
        login("9876543210");
        History_Appointment a = Robolectric.buildActivity(History_Appointment.class).setup().get();
        // waitFor returns false on timeout, so the assertion fails here instead of letting later
        // checks read a half-loaded screen.
        assertTrue(waitFor(() -> loaded(a), 15000));
        String shown = texts(a.getWindow().getDecorView());
        // The flattened screen text is also the failure message, so a mismatch prints everything
        // that was shown.
        assertTrue(shown, shown.contains("Ramesh Patel") && shown.contains(ConvertDate.getCurrendDate())
                && shown.contains("Status: Pending") && shown.contains("Type: Old Case") && shown.contains("Online"));
        assertTrue(shown.contains("Status: Completed") && shown.contains("Type: New Case"));
        View card = a.findViewById(R.id.crdVideoCall);
        assertEquals(View.VISIBLE, card.getVisibility());
        // A non-null animation on the card's icon is what the test takes as blinking.
        assertNotNull("blinking", a.findViewById(R.id.imgVideoCall).getAnimation());
        screenshot(a, "history_ramesh");
        card.performClick();
        // The card starts the call screen asynchronously, so the test polls for the started
        // activity before reading it.
        assertTrue(waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 15000));
        assertEquals(VideoCall_Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // sROOM is a static on the call screen, and it holds the logged-in patient's mobile number
        // here.
        assertEquals("9876543210", VideoCall_Activity.sROOM);

        ((Spinner) a.findViewById(R.id.spnPatientMain)).setSelection(1);
        // Selecting the second patient reloads the list. That patient has no appointments, so the
        // no-data layout appears.
        assertTrue(waitFor(() -> a.findViewById(R.id.layNoData).getVisibility() == View.VISIBLE, 15000));
        // The same card reference is still valid because the activity was not rebuilt; seeing it
        // hidden shows that the card follows the selected patient.
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
        screenshot(a, "history_sita_empty");
    }

    /** The card is for a due appointment only: none for one 40 days ago or one a few days ahead. */
    @Test
    public void videoCardOnlyForNearAppointment() throws Exception {
        // The date starts from the server's today plus 3, and the loop adds a day before its first
        // query, so the first day tried is today plus 4.
        LocalDate day = LocalDate.parse(serverState().getString("today")).plusDays(3);
        ArrayList<HashMap<String, String>> free = new ArrayList<>();
        while (free.isEmpty()) { // the next open day (no Sunday or holiday) from 4 days ahead on
            day = day.plusDays(1);
            // For a date and a case type, the booking procedure returns that day's free slots in
            // "Table". An empty list means the day is closed, and the loop has no bound beyond the
            // server eventually returning an open day.
            free = GetJsonData.getData(GetDataFromSVC.GetData("ED", "[{\"ColumnName\":\"AppDate\",\"ColumnData\":\"" + day
                    + "\"},{\"ColumnName\":\"CaseType\",\"ColumnData\":\"9\"}]", "storeA_BookAppointment"), "Table");
        }
        // Books the first free slot for patient id 3 as an online type-9 appointment, directly on
        // the server without the UI.
        String saved = GetDataFromSVC.GetData("ED", "[{\"ColumnName\":\"AppointmentDate\",\"ColumnData\":\"" + day
                + "\"},{\"ColumnName\":\"PatientId\",\"ColumnData\":\"3\"},{\"ColumnName\":\"TimeSlotId\",\"ColumnData\":\"" + free.get(0).get("Id")
                + "\"},{\"ColumnName\":\"TypeId\",\"ColumnData\":\"9\"},{\"ColumnName\":\"Consultation\",\"ColumnData\":\"Online\"}]",
                "storeA_SaveAppointment");
        assertTrue(saved, saved.contains("Success"));
        // This account should now list exactly two appointments: the seeded old one and the one
        // just booked.
        login("9876500000");
        History_Appointment a = Robolectric.buildActivity(History_Appointment.class).setup().get();
        // Both rows are far from today, so the list is not empty while the card stays hidden.
        assertTrue(waitFor(() -> ((ListView) a.findViewById(R.id.listView)).getChildCount() == 2, 15000));
        assertEquals(View.GONE, a.findViewById(R.id.crdVideoCall).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layNoData).getVisibility());
    }

    @Test
    public void labReportAddViewAndDownload() throws Exception {
        login("9876543210");
        LabReport a = Robolectric.buildActivity(LabReport.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        // This patient starts with no lab reports after the reset.
        assertTrue(waitFor(() -> a.findViewById(R.id.layNoData).getVisibility() == View.VISIBLE, 15000));

        a.findViewById(R.id.faAdd).performClick();
        Dialog add = latestDialog();
        // Saving with nothing attached only shows a toast, and the same dialog stays open for the
        // steps below.
        add.findViewById(R.id.laySave).performClick();
        assertEquals(a.getString(R.string.PleaseaddLabReport), ShadowToast.getTextOfLatestToast());

        // Camera: Android's camera writes the photo where the app asked, then answers RESULT_OK.
        add.findViewById(R.id.layAddImage).performClick();
        // getNextStartedActivityForResult pops the recorded request, so each later call sees only
        // the next one.
        Intent camera = sa.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app supplies the output Uri. The test acts as the camera by writing a JPEG to its
        // path, which assumes a file-based Uri.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The 1200x900 image is filled with rgb(200,30,30), so the zoom check later can expect
        // strong red and weak green.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 30, 30));
        try (FileOutputStream fos = new FileOutputStream(out.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        // The result carries an empty Intent, so the app must take the photo from the output file
        // and not from the result data.
        sa.receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, add.findViewById(R.id.layD1).getVisibility());

        // File picker: a PDF chosen by the user.
        add.findViewById(R.id.layAddFile).performClick();
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File pdf = new File(a.getCacheDir(), "blood-report.pdf");
        // The bytes are kept to compare the downloaded copy byte for byte at the end.
        byte[] pdfBytes = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes("UTF-8");
        Files.write(pdf.toPath(), pdfBytes);
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertEquals(View.VISIBLE, add.findViewById(R.id.layD2).getVisibility());
        ((EditText) add.findViewById(R.id.edDetails)).setText("CBC and thyroid");
        // Thumbnails load in the background, so the test waits for both before taking the
        // screenshot.
        assertTrue(waitFor(() -> ((ImageView) add.findViewById(R.id.imgD1)).getDrawable() != null
                && ((ImageView) add.findViewById(R.id.imgD2)).getDrawable() != null, 10000));
        screenshot(a, "labreport_add_dialog");

        add.findViewById(R.id.laySave).performClick();
        // Saving uploads both files, closes the dialog and reloads the list; the 20 s limit leaves
        // room for the two uploads.
        assertTrue(waitFor(() -> !add.isShowing() && ((ListView) a.findViewById(R.id.listView)).getChildCount() == 1, 20000));
        assertEquals(a.getString(R.string.SuccessfullyAddedInvestigationReport), ShadowToast.getTextOfLatestToast());
        ListView list = a.findViewById(R.id.listView);
        String row = texts(list);
        assertTrue(row, row.contains(ConvertDate.getCurrendDate()) && row.contains("Notes: CBC and thyroid"));
        // Index 0 is the only report the server has recorded since the reset.
        JSONObject rep = serverState().getJSONArray("labReports").getJSONObject(0);
        assertEquals("1", rep.getString("PatientId"));
        assertTrue(rep.getString("Image1").endsWith(".jpg") && rep.getString("Image2").endsWith(".pdf"));
        // The server's files map gives the stored byte count per path, so an equal length shows
        // the PDF arrived whole.
        assertEquals(pdfBytes.length, serverState().getJSONObject("files").getInt(rep.getString("Image2")));
        screenshot(a, "labreport_list");

        // Open it: the photo full screen, zoomable, with arrows to the PDF.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog zoom = latestDialog();
        TouchImageView img = zoom.findViewById(R.id.img);
        // The progress bar turns GONE once the photo has loaded into the zoom view.
        assertTrue(waitFor(() -> zoom.findViewById(R.id.progressBar).getVisibility() == View.GONE, 15000));
        int px = ((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap().getPixel(5, 5);
        // The pixel at (5,5) still reads red above 150 and green below 80 after JPEG compression
        // and scaling of the 200/30/30 fill.
        assertTrue(Integer.toHexString(px), Color.red(px) > 150 && Color.green(px) < 80);
        // On the first of two attachments only the next arrow shows.
        assertEquals(View.GONE, zoom.findViewById(R.id.imgPreviuse).getVisibility());
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.imgNext).getVisibility());
        float before = scaleOf(img);
        pinch(img);
        assertEquals(ImageView.ScaleType.MATRIX, img.getScaleType());
        // The fingers go from 120 apart on each axis to 320 apart, a spread ratio of about 2.67,
        // so requiring more than 1.5 times the starting scale leaves margin.
        assertTrue("zoomed " + before + " -> " + scaleOf(img), scaleOf(img) > before * 1.5f);
        settle(300);
        screenshot(a, "labreport_zoom_image");

        // Moving to the PDF hides the image and shows the open-file card. The arrows swap because
        // the PDF is the last attachment.
        zoom.findViewById(R.id.imgNext).performClick();
        assertEquals(View.GONE, img.getVisibility());
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.crdOpenFile).getVisibility());
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.imgPreviuse).getVisibility());
        assertEquals(View.GONE, zoom.findViewById(R.id.imgNext).getVisibility());
        settle(300);
        screenshot(a, "labreport_zoom_pdf");

        // Opening the file closes the zoom dialog and shows a Downloading_Dialog in its place.
        zoom.findViewById(R.id.crdOpenFile).performClick();
        Dialog down = latestDialog();
        assertTrue(down instanceof Downloading_Dialog && !zoom.isShowing());
        View d = down.getWindow().getDecorView();
        // The dialog is measured at exactly 320 wide and at most 470 tall, then laid out, so the
        // screenshot has a real size.
        d.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
        d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
        screenshot(a, "labreport_downloading");
        // The expected local name is the stored path without its "Upload/" prefix, placed in the
        // app's download folder.
        File saved = new File(URLString.getDownload(a), rep.getString("Image2").replace("Upload/", ""));
        assertTrue(waitFor(() -> !down.isShowing(), 15000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.DownloadSaved)));
        assertTrue(java.util.Arrays.equals(pdfBytes, Files.readAllBytes(saved.toPath())));

        // The list is per patient: the other patient has none.
        ((Spinner) a.findViewById(R.id.spnPatientMain)).setSelection(1);
        // The second patient has no reports, so the no-data layout returns.
        assertTrue(waitFor(() -> a.findViewById(R.id.layNoData).getVisibility() == View.VISIBLE, 15000));
    }

    /**
     * Reads the horizontal scale from the view's 3x3 image matrix, where 1 means unscaled.
     */
    static float scaleOf(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** Only an image or a PDF is attached; a cancelled camera attaches nothing; a failed or cancelled download calls onCancel. */
    @Test
    public void attachmentAndDownloadRules() throws Exception {
        login("9876543210");
        // The controller is kept so the activity can be recreated at the end of the test.
        ActivityController<LabReport> ctrl = Robolectric.buildActivity(LabReport.class).setup();
        LabReport a = ctrl.get();
        ShadowActivity sa = shadowOf(a);
        assertTrue(waitFor(() -> loaded(a), 15000));
        a.findViewById(R.id.faAdd).performClick();
        Dialog add = latestDialog();
        add.findViewById(R.id.layAddFile).performClick();
        File txt = new File(a.getCacheDir(), "notes.txt");
        Files.write(txt.toPath(), "plain text".getBytes("UTF-8"));
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        // A picked .txt file is rejected with this toast, and nothing is attached.
        assertEquals("You can only attach pdf or image", ShadowToast.getTextOfLatestToast());
        // Clearing the toasts keeps the next assertion from passing on this toast.
        ShadowToast.reset();
        add.findViewById(R.id.layAddFile).performClick(); // a file of a type Android can't name
        // No provider answers this content Uri in the test, so its type is unknown and it gets the
        // same rejection.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.files/7")));
        assertEquals("You can only attach pdf or image", ShadowToast.getTextOfLatestToast());
        // The image folder is replaced by a plain file of the same name, so the app has nowhere to
        // put a photo and must not start the camera.
        File images = new File(URLString.getImagePath(a)); // no image folder to write in: no camera
        // File.delete fails on a non-empty directory, so the folder is emptied first.
        for (File f : images.listFiles()) f.delete();
        assertTrue(images.delete() && images.createNewFile());
        add.findViewById(R.id.layAddImage).performClick();
        // A null result means no camera request was started.
        assertNull(sa.getNextStartedActivityForResult());
        // The folder is restored so the next camera tap can start a request.
        assertTrue(images.delete() && images.mkdirs());
        add.findViewById(R.id.layAddImage).performClick();
        // A cancelled camera with null data leaves the first attachment slot hidden.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, add.findViewById(R.id.layD1).getVisibility());

        // A one-element array lets the anonymous listener change the count, because captured
        // locals must be effectively final.
        int[] cancels = {0};
        Downloading_Dialog.onSelectListener l = new Downloading_Dialog.onSelectListener() {
            public void onCancel() { cancels[0]++; }
            // onOpen throws, so any download that counts as successful fails the test.
            public void onOpen(String sPath) { throw new AssertionError(sPath); }
        };
        // The server answers this path as missing.
        Downloading_Dialog missing = new Downloading_Dialog(a, "https://clinic-host.example/Upload/404.pdf", l);
        missing.show();
        assertTrue(waitFor(() -> !missing.isShowing(), 15000));
        assertEquals(a.getString(R.string.DownloadFailed), ShadowToast.getTextOfLatestToast());
        // After the failed download, no partial file is left in the download folder.
        assertTrue(!new File(URLString.getDownload(a), "404.pdf").exists());
        Downloading_Dialog user = new Downloading_Dialog(a, "https://clinic.example//speedcheck.jpg", l);
        user.show();
        user.findViewById(R.id.layCancel).performClick();
        // A count of 2 shows that the failure and the user's cancel each called onCancel once.
        settle(1000);
        assertEquals(2, cancels[0]);

        // The screen remade while the camera is open: its answer attaches nothing.
        add.findViewById(R.id.layAddImage).performClick();
        // Consumes the camera request, which belongs to the activity instance about to be
        // replaced.
        sa.getNextStartedActivityForResult();
        LabReport again = ctrl.recreate().get();
        // CODE_Capture answered on the new instance, which never started that request, must not
        // make it finish.
        again.onActivityResult(again.CODE_Capture, Activity.RESULT_OK, new Intent());
        assertFalse(again.isFinishing());
    }

    /** Two fingers spreading apart over the view. */
    static void pinch(View v) {
        // The same start time t is the down time of every event in the gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        float[][] steps = {{100, 100, 220, 220}, {80, 80, 260, 260}, {50, 50, 300, 300}, {20, 20, 340, 340}};
        for (int i = 0; i < steps.length; i++) {
            // The first step puts the second finger down as pointer index 1; the later steps are
            // moves, each 20 ms after the last.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(two(t, t + 20 * (i + 1), action, steps[i]));
        }
        // The second finger lifts at the widest spread, 200 ms after the start.
        v.dispatchTouchEvent(two(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), steps[3]));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /**
     * Builds one event with two finger pointers, ids 0 and 1, read from xy as x0, y0, x1, y1, each
     * with pressure and size 1.
     */
    static MotionEvent two(long down, long t, int action, float[] xy) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
