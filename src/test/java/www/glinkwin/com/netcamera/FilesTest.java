/*
 * Robolectric tests of the files the app keeps in CFile's directory. live() brings a StandIn
 * camera online in camera_list, opens its VideoView and waits for the first decoded 320-wide
 * frame. tab() opens an ipcamera_main tab, creates the given files, and builds that tab's
 * FileListView from the tab intent. Further helpers read the rows, tick a row's box, delete
 * through the confirm dialog and tap a row. end() tears down the view, Net and the cameras
 * whichever test ran.
 */
package www.glinkwin.com.netcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11 (live view's photo), 20, 21 (photos, videos tabs). */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    static final String CID = "NCAM000000000001";
    StandIn cams;
    ActivityController<VideoView> view;
    FFmpeg ff;
    ActivityController<FileListView> tab;
    String dir;

    /** camera_list, tap the online camera: live view, its first frame shown. */
    VideoView live() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        cams = StandIn.start(CID + ":12345678:Garden");
        CameraMgr mgr = CameraMgr.getInstance(RuntimeEnvironment.getApplication());
        while (mgr.CameraNumber() > 0) mgr.CameraDelete(0);
        mgr.CameraAdd("Garden", CID, "12345678");
        camera_list list = Robolectric.buildActivity(camera_list.class).setup().get();
        Net net = Net.getInstance();
        assertTrue(StandIn.await(() -> net.CObjCmd(net.CObjGet(CID), 3) == 1, 8000));
        shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(0);
        view = Robolectric.buildActivity(VideoView.class, shadowOf(list).getNextStartedActivity()).setup();
        // ffGroup is private, so the view's first decoder is read by reflection.
        ff = ((FFmpeg[]) ReflectionHelpers.getField(view.get(), "ffGroup"))[0];
        // The decoder recycles and swaps its bitmap under its own lock.
        assertTrue(StandIn.await(() -> { synchronized (ff) { return ff.video_w == 320 && ff.bitmap.getPixel(5, 5) != 0xff000000; } }, 8000));
        dir = CFile.getInstance().filePath;
        return view.get();
    }

    /** ipcamera_main's tab (radio button): its activity, from the tab's intent. */
    List<String> tab(int radio, String... files) throws Exception {
        ipcamera_main main = Robolectric.buildActivity(ipcamera_main.class).setup().get();
        main.findViewById(radio).performClick();
        Intent i = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        dir = CFile.getInstance().filePath;
        // The files exist before FileListView is built, so its first listing already includes
        // them.
        for (String f : files) new File(dir + f).createNewFile();
        tab = Robolectric.buildActivity(FileListView.class, i).setup();
        return rows();
    }

    ListView list() {
        return tab.get().findViewById(R.id.fileListView);
    }

    List<String> rows() {
        List<String> r = new ArrayList<>();
        for (int k = 0; k < list().getCount(); k++) r.add((String) list().getItemAtPosition(k));
        return r;
    }

    void box(int row) {
        list().getAdapter().getView(row, null, list()).findViewById(R.id.checkBoxFileList).performClick();
    }

    void delete(int button) {
        tab.get().findViewById(R.id.imageButtonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent tap(int row) {
        shadowOf(list()).performItemClick(row);
        return shadowOf(tab.get()).getNextStartedActivity();
    }

    boolean has(String f) {
        return new File(dir, f).exists();
    }

    @After
    public void end() throws Exception {
        if (view != null) view.pause().stop().destroy();
        Net.getInstance().exit();
        if (cams != null) cams.close();
    }

    @Test
    public void photoButtonSavesTheShownPictureAsJpeg() throws Exception {
        // The file name carries whole seconds only, so the start time is cut down to a whole
        // second for the comparison.
        long t0 = System.currentTimeMillis() / 1000 * 1000, t;
        live().findViewById(R.id.imageButtonPhoto).performClick();
        String[] f = new File(dir).list();
        assertEquals(1, f.length);
        assertTrue(f[0], f[0].matches("Garden_.*\\.jpeg"));
        // substring(7) skips "Garden_". parse then reads only the date pattern and ignores the
        // ".jpeg" left after it.
        t = new SimpleDateFormat("yyyy-MM-dd(HH-mm-ss)").parse(f[0].substring(7)).getTime();
        assertTrue(f[0], t >= t0 && t <= System.currentTimeMillis());
        var o = new BitmapFactory.Options();
        var jpeg = BitmapFactory.decodeFile(dir + f[0], o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(ff.video_w + "x" + ff.video_h, jpeg.getWidth() + "x" + jpeg.getHeight());
        int a, b = jpeg.getPixel(5, 5);
        synchronized (ff) { a = ff.bitmap.getPixel(5, 5); }
        // Shifts 0, 8 and 16 take the blue, green and red bytes. Each may differ by up to 16 for
        // JPEG loss, and alpha is not compared.
        for (int s = 0; s < 24; s += 8) assertEquals(a >> s & 255, b >> s & 255, 16);
    }

    @Test
    public void photosTabListsChecksDeletesAndOpensJpegs() throws Exception {
        // Only .jpeg files are listed, matched regardless of case and sorted by name. The .avi
        // file is left out.
        assertEquals(List.of("a.JPEG", "b.jpeg"), tab(R.id.radiophoto, "b.jpeg", "a.JPEG", "c.avi"));
        Intent i = tap(1);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("image/*", i.getType());
        assertEquals(Uri.fromFile(new File(dir + "b.jpeg")), i.getData());
        box(0);
        // The negative button must delete nothing. The positive button deletes only the ticked
        // row, a.JPEG.
        delete(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(has("a.JPEG") && has("b.jpeg"));
        delete(AlertDialog.BUTTON_POSITIVE);
        assertFalse(has("a.JPEG"));
        assertEquals(List.of("b.jpeg"), rows());
        tab.pause();
        // The directory changes while the tab is paused. resume must list it again instead of
        // keeping the old rows.
        assertTrue(new File(dir + "d.jpeg").createNewFile() && new File(dir + "b.jpeg").delete());
        tab.resume();
        assertEquals(List.of("d.jpeg"), rows());
        ((View) tab.get().findViewById(R.id.ck_selall)).performClick();
        delete(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(), rows());
        assertFalse(has("d.jpeg"));
        assertTrue(has("c.avi"));
    }

    @Test
    public void videosTabListsDeletesAndPlaysRecords() throws Exception {
        assertEquals(List.of("r1.avi", "r2.avi"), tab(R.id.radiovideo, "r2.avi", "r1.avi", "p.jpeg"));
        Intent i = tap(1);
        assertEquals(VideoPlay.class.getName(), i.getComponent().getClassName());
        // The player gets the full path of the tapped record under FileName.
        assertEquals(dir + "r2.avi", i.getStringExtra("FileName"));
        box(0);
        delete(AlertDialog.BUTTON_POSITIVE);
        assertFalse(has("r1.avi"));
        assertEquals(List.of("r2.avi"), rows());
    }
}
