/*
 * Robolectric tests of filling camera_add's fields by scanning a QR code with CaptureActivity.
 * scan() taps the scan button, stops camera_add as it would be behind the scanner, and starts
 * CaptureActivity on its preview camera. frame() builds NV21 preview frames whose luma plane holds
 * a ZXing-encoded code. back() ends the scanner, checks that the camera was released, and delivers
 * its result to camera_add through restart, receiveResult and resume.
 */
package www.glinkwin.com.netcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Job 7: scan a QR code into camera_add. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    ActivityController<camera_add> add;
    ActivityController<CaptureActivity> cap;
    Intent request;
    Camera cam;
    int[] ids = {R.id.edtName, R.id.edtsn, R.id.edtpwd};
    String[] typed = {"Porch", "NCAM000000000009", "secret"};

    @Before
    public void open() {
        add = Robolectric.buildActivity(camera_add.class).setup();
        CameraMgr mgr = CameraMgr.getInstance(add.get());
        while (mgr.CameraNumber() > 0) mgr.CameraDelete(0);
    }

    @After
    public void end() {
        Net.getInstance().exit();
    }

    String field(int id) {
        return ((EditText) add.get().findViewById(id)).getText().toString();
    }

    /** Scan: CaptureActivity previewing, camera_add stopped behind it. */
    ShadowCamera scan() {
        add.get().findViewById(R.id.btn_scanQR).performClick();
        // camera_add must start CaptureActivity for a result, so the request intent can be used
        // later to deliver that result back.
        request = shadowOf(add.get()).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        add.pause().stop();
        cap = Robolectric.buildActivity(CaptureActivity.class, request).setup();
        // The camera is in a private field named camera, read here by reflection.
        cam = ReflectionHelpers.getField(cap.get(), "camera");
        assertTrue(shadowOf(cam).isPreviewing());
        return shadowOf(cam);
    }

    /** NV21 frame: Y plane = the code (or grey), chroma 128. */
    byte[] frame(String code) throws Exception {
        Camera.Size s = cam.getParameters().getPreviewSize();
        // NV21 is a full luma plane followed by half-size interleaved chroma. A 640x480 preview
        // needs 640*480*3/2 = 460800 bytes.
        byte[] d = new byte[s.width * s.height * 3 / 2];
        // A value of 128 is neutral chroma and mid-grey luma, so a frame with no code carries
        // nothing to decode.
        Arrays.fill(d, (byte) 128);
        if (code != null) {
            BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, s.width, s.height);
            for (int y = 0; y < s.height; y++)
                for (int x = 0; x < s.width; x++) d[y * s.width + x] = (byte) (m.get(x, y) ? 0 : 255);
        }
        return d;
    }

    /** CaptureActivity ends; camera_add gets its result. */
    void back() {
        assertTrue(cap.get().isFinishing());
        cap.pause().stop().destroy();
        assertTrue(shadowOf(cam).isReleased());
        // camera_add is restarted before the result arrives and resumed after it, following the
        // order an activity sees on return.
        add.restart();
        var r = shadowOf(cap.get());
        shadowOf(add.get()).receiveResult(request, r.getResultCode(), r.getResultIntent());
        add.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void qrCodeFillsTheSnField() throws Exception {
        ShadowCamera c = scan();
        c.invokePreviewCallback(frame(null));
        // The grey frame must not end the scan. Only a decoded code finishes the scanner, with
        // result code 0xaa and the text under QRCODE.
        assertFalse(cap.get().isFinishing());
        c.invokePreviewCallback(frame("NCAM000000000123XYZ"));
        assertEquals(0xaa, shadowOf(cap.get()).getResultCode());
        assertEquals("NCAM000000000123XYZ", shadowOf(cap.get()).getResultIntent().getStringExtra("QRCODE"));
        back();
        // The 19-character code is cut to its first 16 characters in the serial number field.
        assertEquals("NCAM000000000123", field(R.id.edtsn));
    }

    @Test
    public void backLeavesTheFields() {
        for (int k = 0; k < 3; k++) ((EditText) add.get().findViewById(ids[k])).setText(typed[k]);
        scan();
        cap.get().onBackPressed();
        // Back ends the scan without a result intent, so everything typed before the scan must
        // still be there.
        assertNull(shadowOf(cap.get()).getResultIntent());
        back();
        for (int k = 0; k < 3; k++) assertEquals(typed[k], field(ids[k]));
    }
}
