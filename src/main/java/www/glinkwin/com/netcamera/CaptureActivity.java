/*
 * Scans a QR code with the back camera. onResume opens and starts the camera and onPause releases
 * it, while the surface callbacks track whether the preview surface exists, so the display is
 * attached by whichever of the two comes second. Each preview frame reaches onPreviewFrame, which
 * decodes its luminance with a QR-only reader. The first decoded text becomes the activity result,
 * and the done flag makes any later frame return at once.
 */
package www.glinkwin.com.netcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code scanner: back camera preview on preview_view; each NV21 preview frame is decoded with
 * ZXing. A code ends the activity with result 0xaa and extra "QRCODE"; back returns nothing.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";
	public static final int RESULT_QRCODE = 0xaa;

	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface;
	/**
	 * Set once a code is decoded; frames delivered after that are ignored.
	 */
	private boolean done;
	private final QRCodeReader reader = new QRCodeReader();
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		// The same hint map goes to every decode call, so it is filled once here.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			Log.e(TAG, "no back camera");
			finish();
			return;
		}
		// In portrait the preview display turns 90 degrees; the frame bytes handed to
		// onPreviewFrame keep the camera's own orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		if (hasSurface)
			setDisplay();
		// Started even without a surface yet; the display may be set once afterwards.
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed before release, so no frame handler runs against a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void setDisplay() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "setPreviewDisplay", e);
		}
	}

	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		if (camera != null)
			setDisplay();
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		hasSurface = false;
	}

	/** One NV21 frame: the Y plane (preview width x height) is the luminance. */
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The field is null after onPause, so the camera passed with the frame is used then.
		Camera c = camera != null ? camera : cam;
		if (done || data == null || c == null)
			return;
		String text;
		try {
			Camera.Size size = c.getParameters().getPreviewSize();
			// An NV21 frame holds width*height Y bytes before its chroma, e.g. 640x480 needs at
			// least 307200 bytes; shorter buffers are skipped.
			if (data.length < size.width * size.height)
				return;
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
					0, 0, size.width, size.height, false);
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			text = result.getText();
		} catch (ReaderException e) {
			return; // no code in this frame: keep scanning
		} catch (RuntimeException e) {
			Log.w(TAG, "frame", e);
			return;
		} finally {
			// Runs whether decoding succeeded or failed, so no reader state carries into the next
			// frame.
			reader.reset();
		}
		done = true;
		if (camera != null)
			camera.setPreviewCallback(null);
		setResult(RESULT_QRCODE, new Intent().putExtra("QRCODE", text));
		finish();
	}
}
