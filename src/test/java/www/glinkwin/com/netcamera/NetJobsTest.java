package www.glinkwin.com.netcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 4's jobs on the screens (camera_list, camera_add, VideoView) against the stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {
    static final String C1 = "NCAM000000000001", C2 = "NCAM000000000002";
    static final String GARDEN = C1 + ":12345678:Garden", GARAGE = C2 + ":87654321:Garage";
    static final String SHED = "NCAM00000000000X:12345678:Shed"; // a CID the server does not know
    StandIn server;
    CameraMgr mgr;
    camera_list list;
    ListView rows;
    ActivityController<VideoView> video;

    @Before
    public void clear() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        mgr = CameraMgr.getInstance(RuntimeEnvironment.getApplication());
        while (mgr.CameraNumber() > 0) mgr.CameraDelete(0);
    }

    @After
    public void end() throws Exception {
        if (video != null) video.pause().stop().destroy();
        Net.getInstance().exit();
        if (server != null) server.close();
    }

    /** The stand-in serving Garden and Garage; the camera list holding cams ("CID:PWD:NAME"). */
    void open(String... cams) throws Exception {
        server = StandIn.start(GARDEN, GARAGE);
        for (String c : cams) {
            String[] p = c.split(":");
            mgr.CameraAdd(p[2], p[0], p[1]);
        }
        list = Robolectric.buildActivity(camera_list.class).setup().get();
        rows = list.findViewById(R.id.listView1);
    }

    String status(int row) {
        View v = rows.getAdapter().getView(row, null, rows);
        return ((TextView) v.findViewById(R.id.camera_states)).getText().toString();
    }

    void shows(int row, int text) throws Exception {
        String s = list.getString(text);
        assertTrue(status(row) + " instead of " + s, StandIn.await(() -> status(row).equals(s), 20000));
    }

    static void until(BooleanSupplier cond) throws Exception {
        assertTrue(StandIn.await(cond, 20000));
    }

    void longPress(int row, int button) {
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, row);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
    }

    /** Taps a row; the activity it started, or null. */
    Intent tap(int row) {
        shadowOf(rows).performItemClick(row);
        return shadowOf(list).getNextStartedActivity();
    }

    /** Live view of Garden, its first frames shown. */
    VideoView live() throws Exception {
        open(GARDEN);
        shows(0, R.string.str_ui_online_press_sync_times);
        video = Robolectric.buildActivity(VideoView.class, tap(0)).setup();
        VideoView v = video.get();
        until(() -> time(v, R.id.textViewCurTimes) != 0);
        return v;
    }

    /** The time (epoch s) a VideoView time label shows, 0 while blank. */
    static long time(VideoView v, int label) {
        String s = ((TextView) v.findViewById(label)).getText().toString();
        Date d = new SimpleDateFormat("  HH:mm:ss \nyyyy-MM-dd").parse(s, new ParsePosition(0));
        return d == null ? 0 : d.getTime() / 1000;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** (2, 6) Right password: online, "press sync" until Sync, then video enabled;
     *  wrong password: refused; unknown CID: offline. */
    @Test
    public void statusColumnAndSync() throws Exception {
        open(GARDEN, C2 + ":00000000:Garage", SHED);
        shows(0, R.string.str_ui_online_press_sync_times);
        shows(1, R.string.str_ui_online_idf);
        shows(2, R.string.str_ui_nolink_offline);
        longPress(0, R.id.buttonsync);
        shows(0, R.string.str_ui_online_video_enable);
    }

    /** (4) Long press, Edit, a new password, Save: the refused camera logs in again. */
    @Test
    public void editedPasswordLogsInAgain() throws Exception {
        open(C2 + ":00000000:Garage");
        shows(0, R.string.str_ui_online_idf);
        longPress(0, R.id.buttonedit);
        camera_add edit = Robolectric.buildActivity(camera_add.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.edtpwd)).setText("87654321");
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        shows(0, R.string.str_ui_online_press_sync_times);
        assertEquals("87654321", mgr.CameraPwd(0));
    }

    /** (9) Tapping an offline camera starts nothing (command 1 refused); an online one opens live view. */
    @Test
    public void tapOpensLiveViewOnlyOnline() throws Exception {
        open(SHED, GARDEN);
        shows(0, R.string.str_ui_nolink_offline);
        shows(1, R.string.str_ui_online_press_sync_times);
        assertNull(tap(0));
        video = Robolectric.buildActivity(VideoView.class, tap(1)).setup();
        until(() -> server.logged("video " + C1 + " 320x240"));
        until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the wait dialog goes at the first frame
        until(() -> Math.abs(time(video.get(), R.id.textViewCurTimes) - now()) < 15);
    }

    /** (12) Record writes the stream's packets to the .avi file; the second press stops it. */
    @Test
    public void recordButtonWritesPacketsUntilPressedAgain() throws Exception {
        VideoView v = live();
        File dir = new File(CFile.getInstance().filePath);
        View rec = v.findViewById(R.id.imageButtonRecord);
        rec.performClick();
        File[] avi = new File[1];
        until(() -> {
            File[] f = dir.listFiles((d, n) -> n.startsWith("Garden_") && n.endsWith(".avi"));
            return f != null && f.length == 1 && (avi[0] = f[0]).length() > 20000;
        });
        rec.performClick();
        long size = avi[0].length(), t = time(v, R.id.textViewCurTimes);
        until(() -> time(v, R.id.textViewCurTimes) > t + 1); // the stream goes on
        assertEquals(size, avi[0].length());
        byte[] b = Files.readAllBytes(avi[0].toPath());
        int off = 0, frames = 0;
        while (off < b.length) { // whole packets, one after another
            int type = Net.byteArrayToInt(b, off);
            assertTrue(type == 1 || type == 2);
            frames += type == 1 ? 1 : 0;
            off += 28 + Net.byteArrayToInt(b, off + 4);
        }
        assertEquals(b.length, off);
        assertTrue(frames > 0);
    }

    /** (14) Holding the voice button sends the microphone to the camera. */
    @Test
    public void holdingVoiceButtonTalks() throws Exception {
        VideoView v = live();
        View talk = v.findViewById(R.id.imageButtonVoice);
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        assertEquals(View.VISIBLE, v.findViewById(R.id.imageButtonVoiceing).getVisibility());
        until(() -> server.logged("talk " + C1 + " "));
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(View.VISIBLE, talk.getVisibility());
    }

    /** (15) A drag counts only past 20 px, then pans the camera's picture. */
    @Test
    public void dragOver20PxPans() throws Exception {
        VideoView v = live();
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 100));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 100));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 100));
        until(() -> server.logged("adj " + C1 + " -60 0"));
        assertFalse(server.logged("adj " + C1 + " -10"));
    }

    /** A tap low on the picture shows the control bar, which hides itself a few seconds later. */
    @Test
    public void tappedControlBarHidesItself() throws Exception {
        VideoView v = live();
        View bar = v.findViewById(R.id.CamAddBar);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, at[1]));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, at[1]));
        assertEquals(View.VISIBLE, bar.getVisibility());
        until(() -> bar.getVisibility() == View.INVISIBLE);
    }

    /** (16) The seek bar spans the card's hour; releasing mid-way plays the card from there, the end is live. */
    @Test
    public void seekBarPlaysCardAndEndReturnsToLive() throws Exception {
        VideoView v = live();
        SeekBar bar = v.findViewById(R.id.seekBar);
        until(() -> bar.getMax() == 361 && bar.getProgress() == 361); // 3600 s in 10 s steps, at live
        until(() -> Math.abs(time(v, R.id.textViewMinTimes) - (now() - 3600)) < 15);
        slide(bar, 0.5f);
        until(() -> server.logged("cloud " + C1 + " "));
        long t = 0;
        for (String l : new ArrayList<>(server.log))
            if (l.startsWith("cloud " + C1 + " ")) t = Long.parseLong(l.split(" ")[2]);
        long seek = t;
        assertTrue(seek > now() - 2400 && seek < now() - 1200);
        until(() -> Math.abs(time(v, R.id.textViewCurTimes) - seek) < 15);
        slide(bar, 1);
        until(() -> server.logged("cloud " + C1 + " -1"));
        until(() -> Math.abs(time(v, R.id.textViewCurTimes) - now()) < 15);
    }

    /** A finger put down and lifted at that fraction of the bar's width. */
    static void slide(SeekBar bar, float f) {
        float x = f * bar.getWidth(), y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        bar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }
}
