/*
 * Robolectric tests that drive camera_list and VideoView against cameras served by StandIn. They
 * check the motion box in the settings popup, the alarm button's list of alarm times, and the
 * MT_ALARM tick that stores alarm counts and posts notifications. Each test calls start() first.
 * start() resets the shared Net.alarmCnt, empties the CameraMgr singleton's stored list, adds the
 * given cameras, opens camera_list and waits until each camera answers command 3 with 1. exit()
 * shuts Net down after each test. Cameras are given as "cid:password:name" strings.
 */
package www.glinkwin.com.netcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 17-19: motion detection, the alarm list, the background alarm check (stand-in cameras). */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    static final String A = "NCAM000000000001", B = "NCAM000000000002";
    final Application app = RuntimeEnvironment.getApplication();
    CameraMgr mgr;
    ActivityController<camera_list> list;
    ListView rows;

    /** The stand-in with these cameras, the same stored list, the camera list once all are online. */
    StandIn start(String... cams) throws Exception {
        // Every data source reports a 100 ms duration and no preparation delay, so the shadow
        // media player can prepare whatever the screens play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Net.alarmCnt = 0; // the last alarm list outlives a test
        StandIn s = StandIn.start(cams);
        mgr = CameraMgr.getInstance(app);
        while (mgr.CameraNumber() > 0) mgr.CameraDelete(0);
        // "NCAM000000000001:12345678:Garden" splits into cid, password and name. CameraAdd takes
        // them in the order name, cid, password.
        for (String c : cams) mgr.CameraAdd(c.split(":")[2], c.split(":")[0], c.split(":")[1]);
        list = Robolectric.buildActivity(camera_list.class).setup();
        rows = list.get().findViewById(R.id.listView1);
        Net net = Net.getInstance();
        for (String c : cams)
            assertTrue(StandIn.await(() -> net.CObjCmd(net.CObjGet(c.substring(0, 16)), 3) == 1, 15000));
        return s;
    }

    @After
    public void exit() {
        // Net is a process-wide singleton, so it is shut down after every test rather than left
        // running into the next one.
        Net.getInstance().exit();
    }

    /** Taps row i: the live view it opens. */
    ActivityController<VideoView> open(int i) {
        // The click goes through the list's own item listener. The intent camera_list then started
        // is replayed into a new VideoView, so the view gets the same extras the app would pass.
        shadowOf(rows).performItemClick(i);
        Intent in = shadowOf(list.get()).getNextStartedActivity();
        assertNotNull(in);
        return Robolectric.buildActivity(VideoView.class, in).setup();
    }

    View popup() {
        // Only the most recently shown PopupWindow is reachable here. Call this right after the
        // tap that opens the popup.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Settings popup: ticks the motion box (detection on at once), then taps button. */
    void motionBox(VideoView v, StandIn s, String cid, int button) throws Exception {
        v.findViewById(R.id.ImageButtonSet).performClick();
        popup().findViewById(R.id.motionenable).performClick();
        // The camera must log detection on before the popup's button is tapped. Otherwise set or
        // cancel could race the enable command.
        assertTrue(StandIn.await(() -> s.logged("motion " + cid + " on"), 10000));
        popup().findViewById(button).performClick();
    }

    static boolean alarmImage(ImageButton b) {
        // The alarm button switches to the alarmen image when the camera has alarms to list.
        return shadowOf(b.getDrawable()).getCreatedFromResId() == R.raw.alarmen;
    }

    boolean marked(int row) {
        // A fresh row view is built from the adapter, with no view to reuse. Its imgedit mark is
        // visible while the camera has unread alarms.
        return rows.getAdapter().getView(row, null, rows).findViewById(R.id.imgedit).getVisibility() == View.VISIBLE;
    }

    /** The MT_ALARM broadcast, as the AlarmManager sends it, to the registered TickReceiver. */
    void tick() {
        app.sendBroadcast(new Intent("MT_ALARM"));
        // Idling the main looper runs the receiver before tick() returns, so the counts can be
        // asserted at once.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void motionBoxSwitchesDetectionAndSetKeepsIt() throws Exception {
        try (StandIn s = start(A + ":12345678:Garden")) {
            ActivityController<VideoView> v = open(0);
            motionBox(v.get(), s, A, R.id.buttonset);
            assertEquals(1, mgr.CameraAlarmEn(0));
            // Any uncaught exception on any thread while the view stops is collected here instead
            // of being lost in the background.
            List<Throwable> died = new CopyOnWriteArrayList<>();
            Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
            Net.alarmCnt = 1; // the first alarm comes in as the view stops
            v.pause().stop();
            // This gives the view's threads time to handle the pending alarm after stop. The
            // previous handler is then put back.
            Thread.sleep(700);
            Thread.setDefaultUncaughtExceptionHandler(was);
            assertEquals("[]", died.toString());
            v.destroy();
        }
    }

    @Test
    public void alarmButtonListsAlarmTimesAndSeeksCardThere() throws Exception {
        try (StandIn s = start(A + ":12345678:Garden")) {
            ActivityController<VideoView> c = open(0);
            VideoView v = c.get();
            ImageButton btn = v.findViewById(R.id.ImageButtonAlarm);
            motionBox(v, s, A, R.id.buttonset);
            assertFalse(alarmImage(btn));
            // StandIn raises a motion alarm for A and logs "alarm <cid> <seconds>".
            s.motion(A);
            assertTrue(StandIn.await(() -> s.logged("alarm " + A), 10000));
            assertTrue(StandIn.await(() -> alarmImage(btn), 30000)); // lists are polled every 12.5 s
            long t = 0;
            synchronized (s.log) {
                // The third field of the log line is the alarm time in epoch seconds. If several
                // lines match, the last one wins.
                for (String l : s.log) if (l.startsWith("alarm " + A)) t = Long.parseLong(l.split(" ")[2]);
            }
            TextView min = v.findViewById(R.id.textViewMinTimes);
            assertTrue(StandIn.await(() -> min.length() > 0, 15000)); // the card span is known
            btn.performClick();
            ListView times = popup().findViewById(R.id.listView);
            assertEquals(1, times.getAdapter().getCount());
            // The popup shows the alarm time in local time, formatted from seconds times 1000 as
            // milliseconds.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t * 1000)),
                    times.getAdapter().getItem(0));
            shadowOf(times).performItemClick(0);
            // Tapping the time must make the camera log a seek of its card to that second.
            String seek = "cloud " + A + " " + t;
            assertTrue(StandIn.await(() -> s.logged(seek), 10000));
            c.pause().stop().destroy();
            s.log.clear();
            // The seek must still be sent when no card span has arrived yet.
            c = open(0); // tapped before the card span is known, while the bar's maximum is 0
            c.get().findViewById(R.id.ImageButtonAlarm).performClick();
            shadowOf((ListView) popup().findViewById(R.id.listView)).performItemClick(0);
            assertTrue(StandIn.await(() -> s.logged(seek), 10000));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void tickStoresNewAlarmsNotifiesAndListShowsAlarmUntilOpened() throws Exception {
        try (StandIn s = start(A + ":12345678:Garden", B + ":87654321:Garage")) {
            ActivityController<VideoView> c = open(0);
            motionBox(c.get(), s, A, R.id.buttonset);
            c.pause().stop().destroy();
            c = open(1);
            // Cancel keeps detection switched on at the camera but leaves CameraAlarmEn unset for
            // B.
            motionBox(c.get(), s, B, R.id.buttoncancel); // detection on, not stored
            c.pause().stop().destroy();
            s.motion(A);
            s.motion(B);
            assertTrue(StandIn.await(() -> s.logged("alarm " + A) && s.logged("alarm " + B), 10000));
            NotificationManager nm = (NotificationManager) app.getSystemService("notification");
            ShadowNotificationManager shown = shadowOf(nm);
            tick();
            assertEquals(1, mgr.CameraAlarmCnt(0));
            assertEquals(0, mgr.CameraAlarmCnt(1)); // its motion alarm is not stored on: not asked
            assertEquals(1, shown.size());
            assertEquals(load.class.getName(), shadowOf(shown.getAllNotifications().get(0).contentIntent)
                    .getSavedIntent().getComponent().getClassName()); // a tap opens this app
            // Notifications are cleared, so the second tick is checked on its own.
            nm.cancelAll();
            tick();
            assertEquals(0, shown.size()); // unchanged count: no notification
            assertTrue(StandIn.await(() -> marked(0), 10000));
            assertFalse(marked(1));
            c = open(0);
            c.get().findViewById(R.id.ImageButtonAlarm).performClick();
            // Opening the alarm list marks every stored alarm as read.
            assertEquals(mgr.CameraAlarmCnt(0), mgr.CameraAlarmReadCnt(0));
            c.pause().stop().destroy();
            // pause then resume rebuilds the rows from the stored counts.
            list.pause().resume();
            assertFalse(marked(0));
        }
    }
}
