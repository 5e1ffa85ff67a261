/*
 * Opens live view, group view and recorded-file playback from the camera list, all against one
 * server process started for the whole class. Each test starts with Garden and Garage in the list
 * and waits until CObjCmd with 3 sums to 2 over both cameras. Private decoders are read by
 * reflection to check picture size and colour; recordings made with the record button feed the
 * playback tests, one of which damages a frame first.
 */
package www.glinkwin.com.netcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.netcamera.StandIn.await;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.*;
import android.widget.*;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Jobs 9, 10, 13 and 22 through the screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    static final String C1 = "NCAM000000000001", C2 = "NCAM000000000002";
    /**
     * The two-line time label pattern; s also uses it to turn epoch seconds into the text a label
     * would show.
     */
    static final SimpleDateFormat FT = new SimpleDateFormat("  HH:mm:ss \nyyyy-MM-dd"); // time labels
    /**
     * One process for all tests: started in startCameras and closed in stopCameras, while each
     * test only resets the list and Net.
     */
    static StandIn cams;
    camera_list list;

    @BeforeClass
    public static void startCameras() throws Exception {
        cams = StandIn.start(C1 + ":12345678:Garden", C2 + ":87654321:Garage");
    }

    @AfterClass
    public static void stopCameras() throws Exception {
        cams.close();
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        var mgr = CameraMgr.getInstance(RuntimeEnvironment.getApplication());
        while (mgr.CameraNumber() > 0) mgr.CameraDelete(0);
        mgr.CameraAdd("Garden", C1, "12345678");
        mgr.CameraAdd("Garage", C2, "87654321");
        list = Robolectric.buildActivity(camera_list.class).setup().get();
        var n = Net.getInstance();
        // Waits up to 8 s so no test begins before both cameras reach that state.
        until(() -> n.CObjCmd(n.CObjGet(C1), 3) + n.CObjCmd(n.CObjGet(C2), 3) == 2, 8000);
    }

    @After
    public void tearDown() {
        Net.getInstance().exit();
    }

    /**
     * Tapping a row makes the list start VideoView; setup runs it from that intent up to resumed.
     */
    ActivityController<VideoView> tap(int row) {
        shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(row);
        return Robolectric.buildActivity(VideoView.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /**
     * ffGroup is a private field, read through reflection: one FFmpeg per picture shown, index 0
     * in single live view.
     */
    static FFmpeg[] ff(ActivityController<VideoView> c) throws Exception {
        var f = VideoView.class.getDeclaredField("ffGroup");
        f.setAccessible(true);
        return (FFmpeg[]) f.get(c.get());
    }

    static VideoView.PlayerView view(ActivityController<VideoView> c) {
        return (VideoView.PlayerView) ((ViewGroup) c.get().findViewById(R.id.viewVideo)).getChildAt(0);
    }

    static void until(java.util.function.BooleanSupplier b, long ms) throws Exception {
        assertTrue(await(b, ms));
    }

    static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * A TextView gives its text; any other value is cast to Integer as epoch seconds and formatted
     * with FT.
     */
    static String s(Object v) {
        return v instanceof TextView ? ((TextView) v).getText().toString() : FT.format(new Date((Integer) v * 1000L));
    }

    /** A plain patch has the background colour the stand-in draws for that camera. */
    static void looksLike(String name, Bitmap b) {
        // The expected colour uses a hue derived from the name's hash, saturation 0.55 and
        // brightness 0.7; getRGB packs it as an int.
        int e = java.awt.Color.getHSBColor(((name.hashCode() * 0x9E3779B1) >>> 24) / 256f, 0.55f, 0.7f).getRGB();
        int w = b.getWidth(), h = b.getHeight();
        // Shifts 0, 8 and 16 pick the blue, green and red bytes; each is averaged over a patch,
        // e.g. x 48 to 79 and y 34 to 47 for a 320x240 bitmap.
        for (int s = 0; s < 24; s += 8) {
            long sum = 0, n = 0;
            for (int x = w * 3 / 20; x < w / 4; x++)
                for (int y = h / 7; y < h / 5; y++, n++) sum += b.getPixel(x, y) >> s & 255;
            // Each channel's average may differ from the expected byte by at most 10.
            assertEquals(name, e >> s & 255, sum / n, 10);
        }
    }

    @Test
    public void liveViewShowsPictureAndFollowsQuality() throws Exception {
        // The dialog is captured right after setup; the picture is checked once it has closed.
        var c = tap(0);
        var wait = ShadowDialog.getLatestDialog();
        until(() -> !wait.isShowing(), 8000);
        assertFalse(c.get().isFinishing());
        var b = ff(c)[0].bitmap;
        // Comparing the area accepts 320x240 in either orientation.
        assertEquals(320 * 240, b.getWidth() * b.getHeight());
        assertEquals(320, view(c).video_w);
        looksLike("Garden", b);

        // Picking high in the settings popup and pressing set stores the quality; the view is then
        // closed and reopened to pick it up.
        click(c.get(), R.id.ImageButtonSet);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.radiohigh).performClick();
        pop.findViewById(R.id.buttonset).performClick();
        c.close();
        var f = ff(c = tap(0))[0];
        // Locked on the decoder while reading its bitmap; a pixel other than opaque black shows a
        // frame was drawn, not just a 640-wide bitmap made, and the height must then be 352.
        until(() -> { synchronized (f) { return f.bitmap.getWidth() == 640 && f.bitmap.getPixel(120, 60) != 0xff000000; } }, 8000);
        assertEquals(352, f.bitmap.getHeight());
        assertEquals(640, view(c).video_w);
        looksLike("Garden", f.bitmap);
        c.close();
    }

    /** Both set to high quality, which alone gives 640x352: command 12 starts each small. */
    @Test
    public void groupViewShowsTwoPictures() throws Exception {
        var mgr = CameraMgr.getInstance(list);
        for (int i = 0; i < 2; i++) mgr.CameraSetVideoSet(i, new int[] {0, 2, 1, 0, 0, 0});
        ListView rows = list.findViewById(R.id.listView1);
        // Taps imageView40 three times: after selecting row 0, after selecting row 1, then once
        // more to open group A.
        for (int i = 0; i < 3; i++) { // select row, add to group A; then open A
            if (i < 2) rows.getAdapter().getView(i, null, rows).findViewById(R.id.imageView1).performClick();
            list.findViewById(R.id.imageView40).performClick();
        }
        var c = Robolectric.buildActivity(VideoView.class, shadowOf(list).getNextStartedActivity()).setup();
        var g = ff(c);
        // playTimes above zero on both decoders means each has shown a frame.
        until(() -> g[0].playTimes > 0 && g[1].playTimes > 0, 8000);
        assertEquals(2, ((ViewGroup) c.get().findViewById(R.id.viewVideo)).getChildCount());
        for (int i = 0; i < 2; i++) assertEquals(320, g[i].bitmap.getWidth());
        looksLike("Garden", g[0].bitmap);
        looksLike("Garage", g[1].bitmap);
        c.close();
    }

    @Test
    public void volumeButtonPlaysCameraSoundAndMuteStopsIt() throws Exception {
        var bytes = new AtomicInteger();
        // Counts every byte written to any AudioTrack from here on.
        ShadowAudioTrack.addAudioDataListener((t, d, fmt) -> bytes.addAndGet(d.length));
        var c = tap(0);
        var f = ff(c)[0];
        until(() -> f.playTimes > 0, 8000);
        // The mute-image button turns sound on (isplay 1); the volume button turns it off again
        // (isplay 0).
        click(c.get(), R.id.imageButtonVolmute);
        assertEquals(1, AudioDecoder.GetInstance().isplay);
        until(() -> bytes.get() >= 1600, 5000);
        click(c.get(), R.id.imageButtonVol);
        assertEquals(0, AudioDecoder.GetInstance().isplay);
        // With sound off, two more frames must pass without another audio byte.
        int n = bytes.get(), t = f.playTimes;
        until(() -> f.playTimes > t + 1, 5000); // goes on, silent
        assertEquals(n, bytes.get());
        c.close();
    }

    /** Over four seconds of camera 1, made with the record button. */
    File record() throws Exception {
        var c = tap(0);
        var f = ff(c)[0];
        until(() -> f.playTimes > 0, 8000);
        int t = f.playTimes;
        click(c.get(), R.id.imageButtonRecord);
        // Recording runs until playTimes has moved more than 4 past its value at the first press.
        until(() -> f.playTimes > t + 4, 10000);
        click(c.get(), R.id.imageButtonRecord);
        c.close();
        return new File(CFile.getInstance().filePath).listFiles((d, n) -> n.endsWith(".avi"))[0];
    }

    static ActivityController<VideoPlay> play(File f) {
        // VideoPlay reads the file path from the "FileName" extra.
        return Robolectric.buildActivity(VideoPlay.class, new Intent().putExtra("FileName", f.getPath())).setup();
    }

    @Test
    public void recordFilePlaysPausesSeeksAndEnds() throws Exception {
        var c = play(record());
        var p = c.get();
        SeekBar bar = p.findViewById(R.id.seekBar);
        TextView min = p.findViewById(R.id.textViewMinTimes), cur = p.findViewById(R.id.textViewCurTimes);
        assertTrue(bar.getMax() >= 4);
        until(() -> bar.getProgress() >= 2, 8000);
        // The wake lock must be released when playback leaves the screen and held again on return.
        var lock = ShadowPowerManager.getLatestWakeLock();
        c.pause().stop(); // leave and come back: the screen may sleep, then playback goes on
        assertFalse(lock.isHeld());
        // The activity stays stopped for 300 ms; after resuming, progress must move past the value
        // read then.
        Thread.sleep(300);
        int at = bar.getProgress();
        c.restart().resume();
        assertTrue(lock.isHeld());
        until(() -> bar.getProgress() > at, 8000);

        click(p, R.id.imageButtonPlay); // pause
        assertEquals(0, AudioDecoder.GetInstance().isplay);
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP, both at x = -10, left of the bar, so
        // progress must be 0.
        for (int a = 0; a < 2; a++) // drag to the start
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, -10, 5, 0));
        assertEquals(0, bar.getProgress());
        until(() -> s(cur).equals(s(min)), 3000);
        // While paused, the current label must not leave the start for 1.5 s.
        assertFalse(await(() -> !s(cur).equals(s(min)), 1500));

        click(p, R.id.imageButtonPlay);
        // The start label parsed back to seconds, plus one, formatted again: e.g. a start of
        // 10:00:00 expects 10:00:01.
        String next = s((int) (FT.parse(s(min)).getTime() / 1000 + 1));
        until(() -> s(cur).equals(next), 3000); // on from the start
        // Playing to the end finishes the activity with progress at max or one below.
        until(p::isFinishing, 15000);
        assertTrue(bar.getProgress() >= bar.getMax() - 1);
        c.close();
    }

    @Test
    public void badJpegInRecordFileIsSkipped() throws Exception {
        var f = record();
        byte[] b = Files.readAllBytes(f.toPath());
        int last = 0, k = 0;
        // Each record is a 28-byte header then n bytes: type at 0, length at 4 and, in type 1, the
        // frame's time in seconds at 8; only type 1 records are counted and changed.
        for (int o = 0, n; o < b.length; o += 28 + n) {
            n = Net.byteArrayToInt(b, o + 4);
            if (Net.byteArrayToInt(b, o) != 1) continue;
            last = Net.byteArrayToInt(b, o + 8);
            // When k is 10 (the 11th frame) its payload is zeroed from its third byte on, keeping
            // the first two.
            if (k++ == 10) Arrays.fill(b, o + 30, o + 28 + n, (byte) 0); // 11th frame: SOI, zeros
        }
        Files.write(f.toPath(), b);
        var c = play(f);
        until(c.get()::isFinishing, 15000);
        // The clock must still reach the last frame's time, so the damaged frame did not stop
        // playback.
        assertEquals(s(last), s(c.get().findViewById(R.id.textViewCurTimes)));
        c.close();
    }
}
