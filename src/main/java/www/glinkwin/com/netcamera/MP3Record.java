package www.glinkwin.com.netcamera;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Push-to-talk: records the microphone (8000 Hz mono 16-bit PCM) on its own thread and sends
 * each buffer to one camera object through Net.CObjTalk.
 */
public class MP3Record {
	private static final String TAG = "MP3Record";
	private static final int RATE = 8000;
	private static final int CHUNK = 800; // bytes per send: 50 ms

	private final int netobj;
	private AudioRecord recorder;
	private Thread thread;
	private volatile boolean running;

	private MP3Record(int netobj) {
		this.netobj = netobj;
	}

	/** A new recorder that talks to camera object netobj. */
	public static MP3Record getInstance(int netobj) {
		return new MP3Record(netobj);
	}

	public synchronized void start() {
		if (thread != null)
			return;
		int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4 * CHUNK));
		} catch (RuntimeException e) {
			Log.e(TAG, "no microphone", e);
			recorder = null;
			return;
		}
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e(TAG, "microphone not initialized");
			recorder.release();
			recorder = null;
			return;
		}
		running = true;
		thread = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "MP3Record");
		thread.start();
	}

	private void loop() {
		try {
			recorder.startRecording();
		} catch (IllegalStateException e) {
			Log.e(TAG, "startRecording", e);
			return;
		}
		long t0 = System.currentTimeMillis();
		long sent = 0;
		byte[] buf = new byte[CHUNK]; // CObjTalk copies what it sends, so one buffer serves
		while (running) {
			int n = recorder.read(buf, 0, buf.length);
			if (n < 0)
				break;
			if (n == 0)
				continue;
			Net.getInstance().CObjTalk(netobj, buf, n);
			// Never faster than real time (a real read blocks; a fake source may not).
			sent += n;
			long ahead = sent * 1000 / (RATE * 2) - (System.currentTimeMillis() - t0);
			if (ahead > 0) {
				try {
					Thread.sleep(ahead);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/** Ends the recording loop, waits for the thread and releases the microphone. */
	public synchronized void stop() throws InterruptedException {
		running = false;
		Thread t = thread;
		thread = null;
		try {
			if (t != null)
				t.join();
		} finally {
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (IllegalStateException e) {
					// never started
				}
				recorder.release();
				recorder = null;
			}
		}
	}
}
