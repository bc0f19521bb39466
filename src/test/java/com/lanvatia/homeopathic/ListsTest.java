/*
 * Checks three list screens reached from Home: health tips, shipment tracking and the bell's
 * notification list. opens taps a tile and reports which screen was requested; tapTile then starts
 * that screen through startNext; listed waits for the adapter and returns the list's text in row
 * order. Notifications are stored locally through Notification_Data before the bell is tapped,
 * using maps shaped by notification.
 */
package com.lanvatia.homeopathic;

import static com.lanvatia.homeopathic.StartHomeTest.ctx;
import static com.lanvatia.homeopathic.StartHomeTest.loginFromServer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanvatia.FCM.Notification_Data;
import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.MySession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

/** J13 health tips, J14 track shipment, the notification list (Home's bell). */
public class ListsTest extends AppTestBase {

    @Before
    public void seed() throws Exception {
        resetServer();
        // English is set so that texts from string resources, such as toasts and fallback titles,
        // match the English values.
        MySession.setLanguage(ctx(), "en");
    }

    /** Taps a Home tile (it shakes for 400 ms first); the class of the screen it starts, or null. */
    static String opens(Home home, int tile) throws Exception {
        home.findViewById(tile).performClick();
        // The wait covers the 400 ms shake, and its result is ignored: null below just means
        // nothing was started.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 3000);
        // peekNextStartedActivity leaves the intent queued, so startNext can still consume it.
        Intent next = shadowOf(home).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static Activity tapTile(Home home, int tile) throws Exception {
        return opens(home, tile) == null ? null : startNext(home);
    }

    static String listed(Activity a) throws Exception {
        ListView list = a.findViewById(R.id.listView);
        // The adapter is set only when the load finishes. The settle lets the rows lay out before
        // their text is read.
        assertTrue(waitFor(() -> list.getAdapter() != null, 10000));
        settle(300);
        return texts(list);
    }

    @Test
    public void healthTipsTileListsServerTips() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Activity tips = tapTile(home, R.id.layHealthTips);
        assertTrue(tips instanceof Health_Tips);
        String shown = listed(tips);
        // The seeded server holds four health tips.
        assertEquals(4, ((ListView) tips.findViewById(R.id.listView)).getAdapter().getCount());
        JSONObject first = serverState().getJSONArray("healthTips").getJSONObject(0);
        // The first row's text is its title, description and date, the date converted by yyTOdd2,
        // each followed by a newline in the order texts emits.
        assertTrue(shown.startsWith(first.getString("Title") + "\n" + first.getString("Description") + "\n"
                + ConvertDate.yyTOdd2(first.getString("TipDate")) + "\n"));
        screenshot(tips, "j13_health_tips");
    }

    @Test
    public void trackTileAsksLoginFirstThenListsShipments() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // With nobody logged in, the tile starts nothing and only shows the FirstLogin toast.
        assertNull(tapTile(home, R.id.layTrack));
        assertEquals(home.getString(R.string.FirstLogin), ShadowToast.getTextOfLatestToast());

        loginFromServer("9876543210");
        // Home is rebuilt so that it reads the session stored by loginFromServer.
        home = Robolectric.buildActivity(Home.class).setup().get();
        Activity track = tapTile(home, R.id.layTrack);
        assertTrue(track instanceof TrackShipment);
        String shown = listed(track);
        assertEquals(1, ((ListView) track.findViewById(R.id.listView)).getAdapter().getCount());
        String today = ConvertDate.yyTOdd2(serverState().getString("today"));
        for (String s : new String[]{"Ramesh Patel", today, "Speed Post", "Waiting for dispatch"}) assertTrue(s, shown.contains(s));
        assertEquals(View.GONE, track.findViewById(R.id.layNoData).getVisibility());
        screenshot(track, "j14_track_shipment");
    }

    /**
     * Builds one stored notification in the shape addNotiArray takes. The time is kept as a string
     * of epoch milliseconds, and IsRead is "0".
     */
    static HashMap<String, String> notification(String title, String text, long time, String image) {
        HashMap<String, String> m = new HashMap<>();
        m.put("NotificationTitle", title);
        m.put("Notification", text);
        m.put("Time", "" + time);
        m.put("type", "");
        m.put("NotificationImage", image);
        m.put("IsRead", "0");
        return m;
    }

    @Test
    public void bellListsStoredNotificationsNewestFirst() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.imgRight2).performClick();
        Notification_Activity empty = startNext(home);
        // With nothing stored yet, the list shows its no-data layout.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layNoData).getVisibility());

        // The second notification is 60000 ms newer, so it must be listed first.
        long t = 1700000000000L;
        for (HashMap<String, String> m : new HashMap[]{notification("", "Clinic closed on Sunday", t, ""),
                notification("Report ready", "Your lab report is uploaded", t + 60000, "https://clinic.example/Banner/1.png")}) {
            ArrayList<HashMap<String, String>> one = new ArrayList<>();
            one.add(m);
            Notification_Data.addNotiArray(ctx(), one);
        }
        home.findViewById(R.id.imgRight2).performClick();
        Notification_Activity list = startNext(home);
        String shown = listed(list);
        // The first notification has an empty title, so its row shows the app name instead.
        String fallback = list.getString(R.string.app_name); // an untitled one shows the app's name
        assertTrue(shown, shown.startsWith("Report ready\nYour lab report is uploaded\n"));
        assertTrue(shown, shown.contains("\n" + fallback + "\nClinic closed on Sunday\n"));
        ListView lv = list.findViewById(R.id.listView);
        // Only the notification with an image Url shows the row's image view.
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.img).getVisibility());
        assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.img).getVisibility());
        settle(1000);
        screenshot(list, "notification_list");
    }
}
