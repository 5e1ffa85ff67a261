/*
 * Robolectric checks of app start-up. The splash screen hands over to ipcamera_main, which it
 * finishes itself. The main screen's radio buttons switch the tab host between the camera list,
 * photos and videos tabs. The main screen schedules a repeating MT_ALARM broadcast. The first back
 * press on the camera list only shows a toast. Net is shut down after each test.
 */
package www.glinkwin.com.netcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() {
        Net.getInstance().exit();
    }

    @Test
    public void splashOpensMainScreenWhoseTabsSwitchAndAlarmIsScheduled() throws Exception {
        load splash = Robolectric.buildActivity(load.class).setup().get();
        // This waits up to 5 s for the splash to start its next screen. The result is not checked
        // here; the next line fails if nothing started.
        StandIn.await(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ipcamera_main.class.getName(), next.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());

        ipcamera_main main = Robolectric.buildActivity(ipcamera_main.class, next).setup().get();
        main.findViewById(R.id.radiovideo).performClick();
        assertEquals("cameravideo", main.getTabHost().getCurrentTabTag());
        // Tab content is an intent. The videos tab opens FileListView with file_type 0.
        Intent videos = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        assertEquals(FileListView.class.getName(), videos.getComponent().getClassName());
        assertEquals(0, videos.getIntExtra("file_type", -1));
        main.findViewById(R.id.radiophoto).performClick();
        assertEquals("camerabmp", main.getTabHost().getCurrentTabTag());
        main.findViewById(R.id.radiocamera).performClick();
        assertEquals("cameralist", main.getTabHost().getCurrentTabTag());

        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm repeats every 12000 ms and fires an intent with action MT_ALARM, which
        // TickReceiver listens for.
        assertEquals(12000, alarm.getIntervalMs());
        assertEquals("MT_ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void firstBackOnCameraListOnlyWarns() {
        camera_list list = Robolectric.buildActivity(camera_list.class).setup().get();
        // onKeyDown is called directly with a back key-down event, as the first of two presses.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_ui_rpress_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(false, list.isFinishing());
    }
}
