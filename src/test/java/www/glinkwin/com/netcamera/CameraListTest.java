/*
 * Robolectric tests of the stored camera list as shown on camera_list, camera_add, the long-press
 * dialog and VideoView's settings popup. clear() empties the CameraMgr singleton before each test,
 * and end() shuts Net down after it. The helpers work in a fixed order. open() builds the list,
 * next() takes the screen the list started and pauses the list, and save() types into camera_add
 * and resumes the list so it reloads. Further tests cover editing, deleting, settings stored on
 * the list, reloading the list from its files, and the alarm mark.
 */
package www.glinkwin.com.netcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import java.lang.reflect.Method;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The stored camera list (issue 3) on the real screens: jobs 2-5, 17 and 18's ALARM mark. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
  static final String C1 = "NCAM000000000001", C2 = "NCAM000000000002", C3 = "NCAM000000000003";
  CameraMgr mgr;
  ActivityController<camera_list> list;
  ListView rows;
  ActivityController<VideoView> view;

  @Before public void clear() {
    // CameraMgr keeps its list across tests in the same process, so each test starts from zero
    // cameras.
    mgr = CameraMgr.getInstance(RuntimeEnvironment.getApplication());
    while (mgr.CameraNumber() > 0) mgr.CameraDelete(0);
  }

  @After public void end() { Net.getInstance().exit(); }

  void open() {
    list = Robolectric.buildActivity(camera_list.class).setup();
    rows = list.get().findViewById(R.id.listView1);
  }

  void two() {
    mgr.CameraAdd("Garden", C1, "12345678");
    mgr.CameraAdd("Garage", C2, "87654321");
  }

  // the screen the list started (the list pauses)
  <T extends Activity> ActivityController<T> next(Class<T> c) {
    Intent i = shadowOf(list.get()).getNextStartedActivity();
    assertEquals(c.getName(), i.getComponent().getClassName());
    // The list is paused as it would be behind the new screen. Callers resume it when they come
    // back.
    list.pause();
    return Robolectric.buildActivity(c, i).setup();
  }

  View row(int i) { return rows.getAdapter().getView(i, null, rows); }

  static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

  String shown(int i) { return text(row(i), R.id.textView40) + " " + text(row(i), R.id.camera_name); }

  void save(camera_add a, String... typed) {
    int[] ids = {R.id.edtName, R.id.edtsn, R.id.edtpwd};
    // The typed values go in the order name, serial number, password.
    for (int k = 0; k < 3; k++) ((EditText) a.findViewById(ids[k])).setText(typed[k]);
    a.findViewById(R.id.save).performClick();
    // Saving must finish camera_add. The list is then resumed to read the stored list again.
    assertTrue(a.isFinishing());
    list.resume();
  }

  // long press on row i, then that button of its dialog
  Dialog press(int i, int button) {
    // The long-click listener is called directly with the row view, using i as both position and
    // id.
    rows.getOnItemLongClickListener().onItemLongClick(rows, row(i), i, i);
    Dialog d = ShadowDialog.getLatestDialog();
    d.findViewById(button).performClick();
    return d;
  }

  @Test public void addTwoShowsRowsAB() {
    open();
    // The first camera is typed in lower case with two extra characters and a 4-character
    // password. It must be stored as C1 with the password padded.
    for (String[] c : new String[][] {{"Garden", "ncam000000000001xy", "1234"}, {"Garage", C2, "87654321"}}) {
      list.get().findViewById(R.id.imageViewAdd).performClick();
      save(next(camera_add.class).get(), c);
    }
    assertEquals(2, rows.getCount());
    // textView40 holds the row's letter by position, so after row 0 is deleted the remaining
    // camera shows A.
    assertEquals("A Garden", shown(0));
    assertEquals("B Garage", shown(1));
    assertEquals(C1, mgr.CameraCid(0)); // upper case, 16 at most
    assertEquals("1234    ", mgr.CameraPwd(0)); // padded to 8
  }

  @Test public void editShowsNewName() {
    two();
    open();
    // The live object for C2 is taken before the edit. After saving it must be found under C3.
    int obj = Net.getInstance().CObjGet(C2);
    press(1, R.id.buttonedit);
    camera_add a = next(camera_add.class).get();
    assertEquals(C2, text(a.findViewById(android.R.id.content), R.id.edtsn));
    save(a, "Porch", C3, "87654321");
    assertEquals("B Porch", shown(1));
    assertEquals(C3, mgr.CameraCid(1));
    assertEquals(obj, Net.getInstance().CObjGet(C3)); // the live object too
  }

  @Test public void deleteOnYesOnly() {
    two();
    open();
    row(1).findViewById(R.id.imageView1).performClick(); // B selected
    // -2 and -1 are AlertDialog's BUTTON_NEGATIVE and BUTTON_POSITIVE. The first pass must keep
    // both cameras.
    for (int b : new int[] {-2, -1}) { // No, then Yes
      Dialog d = press(0, R.id.buttondel);
      ShadowAlertDialog.getLatestAlertDialog().getButton(b).performClick();
      // Idling the main looper lets the dialog's dismissal and the deletion run before the checks.
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(d.isShowing());
      if (b == -2) assertEquals(2, mgr.CameraNumber());
    }
    assertEquals(1, rows.getCount());
    // These taps touch a selection and a row mark that referred to the deleted camera. The test
    // passes only if they do not throw.
    list.get().findViewById(R.id.imageView40).performClick(); // group A: the selected row is gone
    row(0).findViewById(R.id.imageView1).performClick(); // so is the row to unmark
    list.pause().resume(); // rows again from the stored list
    assertEquals(1, rows.getCount());
    assertEquals("A Garage", shown(0));
    // CObjGet returns 0 once the camera's live object has been removed.
    assertEquals(0, Net.getInstance().CObjGet(C1));
  }

  // tap row A, then the settings button of the view: the popup
  View settings() {
    shadowOf(rows).performItemClick(0);
    view = next(VideoView.class);
    view.get().findViewById(R.id.ImageButtonSet).performClick();
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
  }

  static boolean on(View p, int id) { return ((CompoundButton) p.findViewById(id)).isChecked(); }

  @Test public void settingsReadBackOnReopen() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    try (StandIn cams = StandIn.start(C1 + ":12345678:Garden")) {
      mgr.CameraAdd("Garden", C1, "12345678");
      open();
      Net net = Net.getInstance();
      // Settings are sent to the camera, so it must be online first. Command 3 returns 1 once it
      // is.
      assertTrue(StandIn.await(() -> net.CObjCmd(net.CObjGet(C1), 3) == 1, 8000));
      View p = settings();
      p.findViewById(R.id.radiohigh).performClick();
      ((SeekBar) p.findViewById(R.id.ratebar)).setProgress(4);
      p.findViewById(R.id.radiorotate).performClick();
      p.findViewById(R.id.motionenable).performClick();
      p.findViewById(R.id.buttonset).performClick();
      view.pause().stop().destroy();
      list.resume();
      p = settings();
      assertTrue(on(p, R.id.radiohigh) && on(p, R.id.radiorotate) && on(p, R.id.motionenable));
      assertEquals(4, ((SeekBar) p.findViewById(R.id.ratebar)).getProgress());
      assertEquals(1, mgr.CameraAlarmEn(0));
      // quality and rate from the next video start: high is 640x352, rate 4 is 25 fps
      assertTrue(StandIn.await(() -> cams.logged("video " + C1 + " 640x352 25fps"), 5000));
      view.pause().stop().destroy();
    }
  }

  @Test public void listSurvivesRestart() throws Exception {
    // CameraInit is private and static, so it is called by reflection. It loads the list from the
    // given file path and returns the number of cameras.
    Method init = CameraMgr.class.getDeclaredMethod("CameraInit", String.class);
    init.setAccessible(true);
    String file = RuntimeEnvironment.getApplication().getFilesDir() + "/usercameraflist.db";
    init.invoke(null, file);
    two();
    int[] set = {0, 3, 2, 1, 1, 0}, got = new int[6];
    mgr.CameraSetVideoSet(0, set);
    mgr.CameraAlarmCntStore(0, 5);
    // A path with no file loads nothing and empties the list in memory. Loading the real file
    // again brings back both cameras and their stored settings.
    assertEquals(0, init.invoke(null, file + ".none")); // a new process: nothing in memory
    assertEquals(2, init.invoke(null, file)); // started again on the same files
    open();
    assertEquals(2, rows.getCount());
    assertEquals("B Garage", shown(1));
    mgr.CameraGetVideoSet(0, got);
    assertArrayEquals(set, got);
    assertEquals(5, mgr.CameraAlarmCnt(0));
  }

  int mark(int i) { return row(i).findViewById(R.id.imgedit).getVisibility(); }

  @Test public void alarmMarkAndEndOfList() {
    two();
    mgr.CameraAlarmCntStore(1, 3);
    open();
    assertEquals(View.GONE, mark(0));
    assertEquals(View.VISIBLE, mark(1));
    mgr.CameraAlarmReadCntStore(1, 3);
    list.pause().resume();
    assertEquals(View.GONE, mark(1));
    // Asking past the last camera returns -1 instead of throwing.
    assertEquals(-1, mgr.CameraAlarmCnt(2)); // past the last camera
  }
}
