/*
 * Drives the netsetup screen with Robolectric against a camera server run by StandIn. The first
 * test checks that fetched settings fill the form, that a Wi-Fi scan fills SSID and encryption,
 * and that Save validates the password, sends the settings and adds the camera, which then comes
 * online. The second checks that with no camera the wait ends and the form stays disabled. The
 * third round-trips Net.CamInfo through a 768-byte block. Before each test the list is emptied,
 * and after it the activity is destroyed and Net is told to exit.
 */
package www.glinkwin.com.netcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.*;
import java.net.ServerSocket;
import java.util.*;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetSetupTest {
    /**
     * Same CID as the camera StandIn is started with, so the fetched CID field and the "setup SET"
     * log line can be matched against it.
     */
    static final String CID = "NCAM000000000001";
    /**
     * A singleton shared by the test and the activities, so the list set up here is the one the
     * screens read.
     */
    CameraMgr mgr;
    /**
     * Kept in a field so tearDown can take the activity through pause, stop and destroy even after
     * a failed assertion; it stays null in the test that builds none.
     */
    ActivityController<netsetup> setup;

    @Before
    public void clearList() {
        // Deleting index 0 until the count is zero empties the list whatever its size, because
        // each delete moves the next camera to index 0.
        mgr = CameraMgr.getInstance(RuntimeEnvironment.getApplication());
        while (mgr.CameraNumber() > 0) mgr.CameraDelete(0);
    }

    @After
    public void tearDown() {
        if (setup != null) setup.pause().stop().destroy(); // ends the poll thread
        // Net is reached through getInstance, so exit runs after every test, whether or not that
        // test used it.
        Net.getInstance().exit();
    }

    /**
     * Only SSID and the capabilities string are set; for example "[WPA-PSK-TKIP][ESS]" on Cafe is
     * later expected to move the encryption spinner to position 3.
     */
    static ScanResult scan(String ssid, String caps) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = caps;
        return r;
    }

    /**
     * EditText and Button are TextViews too, so this reads form fields and the Save button's label
     * alike.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fetchSearchSaveThenCameraOnlineWithNewPassword() throws Exception {
        // try-with-resources closes the server process even when an assertion fails; start has
        // already pointed both netcamera properties at its ports.
        try (StandIn cams = StandIn.start(CID + ":12345678:Garden")) {
            ActivityController<camera_list> lc = Robolectric.buildActivity(camera_list.class).setup();
            camera_list list = lc.get();
            list.findViewById(R.id.imageViewSet).performClick();
            setup = Robolectric.buildActivity(netsetup.class, shadowOf(list).getNextStartedActivity()).setup();
            netsetup a = setup.get();
            EditText ssid = a.findViewById(R.id.edtwifiid), pwd = a.findViewById(R.id.edit_pwd);
            Spinner psk = a.findViewById(R.id.spinnerpsk);
            Button save = a.findViewById(R.id.save);
            // await runs the main looper while polling, so the fetched settings posted to the UI
            // thread land and enable the SSID field within 5 s.
            assertTrue(StandIn.await(() -> ssid.isEnabled(), 5000));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(CID, text(a, R.id.edit_cid));
            assertEquals("12345678", pwd.getText().toString());
            assertEquals("NetCamera_AP", ssid.getText().toString());
            assertEquals(6, psk.getSelectedItemPosition());
            assertEquals("12345678", text(a, R.id.edtwifipwd));
            assertEquals("192.168.1.88", text(a, R.id.edtnetip));
            assertEquals("255.255.255.0", text(a, R.id.edtnetmask));
            assertEquals("192.168.1.1", text(a, R.id.edtnetgateway));
            assertEquals("192.168.1.1", text(a, R.id.edtnetdns));
            assertTrue(psk.isEnabled() && a.findViewById(R.id.edtwifipwd).isEnabled());
            // With settings fetched the button reads Save; the second test shows it reads Connect
            // when nothing was fetched.
            assertEquals("Save", save.getText().toString());

            WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The shadow WifiManager hands these three results to the next scan in this order, so
            // row 1 of the popup list is Cafe.
            shadowOf(wm).setScanResults(Arrays.asList(scan("Home", "[WPA2-PSK-CCMP][ESS]"),
                    scan("Cafe", "[WPA-PSK-TKIP][ESS]"), scan("Open", "[ESS]")));
            a.findViewById(R.id.searchButton).performClick();
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(pop.isShowing());
            ListView l = pop.getContentView().findViewById(R.id.ssidList);
            // The popup's rows appear asynchronously, so the test waits up to 2 s for all three.
            assertTrue(StandIn.await(() -> l.getChildCount() == 3, 2000));
            shadowOf(l).performItemClick(1);
            assertEquals("Cafe", ssid.getText().toString());
            assertEquals(3, psk.getSelectedItemPosition());
            assertFalse(pop.isShowing());

            View bar = a.findViewById(R.id.dhcpBar);
            // The dhcpBar starts invisible; one click on the DHCP check box makes it visible.
            assertEquals(View.INVISIBLE, bar.getVisibility());
            a.findViewById(R.id.checkBoxdhcp).performClick();
            assertEquals(View.VISIBLE, bar.getVisibility());

            // Three characters fail the 8-character minimum: a toast, no camera added, and the log
            // count further down shows nothing was sent either.
            pwd.setText("abc");
            save.performClick();
            assertEquals("Password length must be at least 8", ShadowToast.getTextOfLatestToast());
            assertEquals(0, mgr.CameraNumber());

            // Nine characters pass, so the settings go out with the chosen SSID, encryption 3 and
            // dhcp 1, as the logged line must show within 3 s.
            pwd.setText("newpass99");
            save.performClick();
            assertTrue(StandIn.await(() -> cams.logged("setup SET " + CID + " ssid Cafe encry 3 dhcp 1"), 3000));
            // A copy is streamed because the reader thread may append to log while it is being
            // read.
            assertEquals(1, new ArrayList<>(cams.log).stream().filter(x -> x.startsWith("setup SET")).count()); // none for "abc"
            // After a send, an alert reports success and the camera is added once, with the newly
            // typed password rather than the fetched one.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing());
            assertEquals("Camera settings sent", shadowOf(d).getMessage().toString());
            assertEquals(1, mgr.CameraNumber());
            assertEquals("Camera_000001", mgr.CameraName(0));
            assertEquals("newpass99", mgr.CameraPwd(0));

            // After Connect, pausing and resuming the list makes it show the camera again; its row
            // must reach "Press sync time" within 10 s, so the camera accepts the password just
            // saved.
            a.findViewById(R.id.btn_connect).performClick();
            lc.pause().resume();
            ListView rows = list.findViewById(R.id.listView1);
            assertTrue(StandIn.await(() -> rows.getAdapter().getCount() == 1 && ((TextView) rows.getAdapter()
                    .getView(0, null, rows).findViewById(R.id.camera_states)).getText().toString()
                    .equals("Press sync time"), 10000));
            // The socket is opened on a free port and closed at once, so the setup address now
            // points where nothing listens.
            try (ServerSocket gone = new ServerSocket(0)) {
                System.setProperty("netcamera.setup", "127.0.0.1:" + gone.getLocalPort());
            }
            // The same Save on the same activity now gets no answer and must end in the
            // no-confirmation alert.
            save.performClick(); // no camera confirms
            assertEquals("Camera did not confirm the settings",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    /**
     * With the setup address on a closed port, the wait dialog must close about 3 s after create
     * began, the form must stay disabled, and a retry after leaving and coming back must show a
     * new dialog that closes as well.
     */
    @Test
    public void noCameraWaitClosesAfter3sFieldsStayDisabled() throws Exception {
        // The port is bound only to learn a free number and released before use.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("netcamera.setup", "127.0.0.1:" + port);
        setup = Robolectric.buildActivity(netsetup.class);
        long t0 = System.currentTimeMillis();
        // Only create runs here, so the wait dialog can be checked before the rest of the
        // lifecycle.
        netsetup a = setup.create().get(); // starts the 3 s count, then shows the wait (slow when cold)
        long t1 = System.currentTimeMillis();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertTrue(StandIn.await(() -> !wait.isShowing(), 8000));
        long now = System.currentTimeMillis();
        // At least 3000 ms since before create, and 1000 to 5000 ms after create returned; for
        // example create taking 500 ms and the dialog closing 3100 ms after t0 gives 2600 ms after
        // t1, which passes.
        assertTrue("closed after " + (now - t1), now - t0 >= 3000 && now - t1 >= 1000 && now - t1 < 5000);
        // Runs the lifecycle steps create skipped, so the views are checked in the resumed state.
        setup.start().postCreate(null).resume().visible();
        assertFalse(a.findViewById(R.id.edtwifiid).isEnabled());
        assertFalse(a.findViewById(R.id.spinnerpsk).isEnabled());
        assertFalse(a.findViewById(R.id.edtwifipwd).isEnabled());
        // Without fetched settings the button reads Connect and the CID field stays empty.
        assertEquals("Connect", text(a, R.id.save));
        assertEquals("", text(a, R.id.edit_cid));
        setup.pause().stop().restart().resume(); // leave, come back and retry: it ends again
        // The button, labelled Connect, retries; the check below needs a different dialog object
        // from the first wait.
        a.findViewById(R.id.save).performClick();
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry != wait && retry.isShowing());
        assertTrue(StandIn.await(() -> !retry.isShowing(), 8000));
    }

    /**
     * Every CamInfo field must survive a write and read of a 768-byte block; a field too long must
     * make the write return false and leave the block untouched, and a fresh zeroed block must be
     * refused on read.
     */
    @Test
    public void blockRoundTripsAndRefusesAFieldThatDoesNotFit() {
        Net.CamInfo c = new Net.CamInfo();
        // The password holds a space, so the block must carry it intact.
        c.cid = CID; c.pwd = "pass word"; c.ssid = "Home"; c.key = "secret12"; c.encry = "4";
        c.keyFromat = "1"; c.keyIdx = "0"; c.dhcp = "1"; c.ip = "10.0.0.9"; c.mask = "255.0.0.0";
        c.gateway = "10.0.0.1"; c.dns = "10.0.0.2"; c.srvURL = "www.camserver.example";
        byte[] b = new byte[768];
        assertTrue(c.classMemberToByteArray(b));
        Net.CamInfo d = new Net.CamInfo();
        assertTrue(d.byteArrayToClassMember(b));
        assertEquals(Arrays.asList(CID, "pass word", "Home", "secret12", "4", "1", "0", "1", "10.0.0.9",
                "255.0.0.0", "10.0.0.1", "10.0.0.2", "www.camserver.example"), Arrays.asList(d.cid, d.pwd,
                d.ssid, d.key, d.encry, d.keyFromat, d.keyIdx, d.dhcp, d.ip, d.mask, d.gateway, d.dns, d.srvURL));

        // Comparing against this copy proves the failed write changed no byte, not even for the
        // fields before ssid.
        byte[] before = b.clone();
        d.ssid = new String(new char[64]).replace('\0', 's'); // 63 fit, 64 do not
        assertFalse(d.classMemberToByteArray(b));
        assertArrayEquals(before, b);
        assertFalse(d.byteArrayToClassMember(new byte[768]));
    }
}
