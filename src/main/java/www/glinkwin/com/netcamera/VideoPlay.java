/*
 * Plays a recorded file whose path arrives in the "FileName" intent extra: onCreate builds the
 * message handler, the UI and the seek bar, then PlayerView.play opens the file through FFmpeg and
 * starts a decode thread. That thread loops on getNextDecodedFrameFromRecordFile, passing audio
 * chunks to AudioDecoder, filling the shared bitmap, and reporting progress back as Message codes
 * that the handler turns into redraws and time labels. The seek bar hands a target position to the
 * thread through progressCusPos, and the play button gates decoding through playPause. onStop
 * clears threadRun and parks the handler; onRestart waits for the old thread, then starts a new
 * one.
 */
package www.glinkwin.com.netcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class VideoPlay extends Activity {
	private static final int NET_MODE = 0;
	private static final int PLAY_MODE = 1; // file mode
	private static TextView showMessageView;
	private static TextView minTextView;
	private static TextView curTextView;
	private static FFmpeg ff;
	public static int ui_keydown = 0;

	// Cloud playback progress start time
	private long minCloudTimes;
	// Cloud playback progress end time
	private long maxCloudTimes;
	// Cloud playback current time
	private int playTimes;
	private AudioDecoder audioDecoder;
	private boolean playViewExit;
	// Cloud playback total times
	private int cloudTimes;
	private int playNow;
	// Decoded video frame
	private Bitmap bitmap;
	private CFile cfile;
	// Cloud playback and play time, current playback
	private int[] playinfo;
	/**
	 * Display size in pixels, refreshed by viewNewSize.
	 */
	private int clientw;
	private int clienth;
	int video_w;
	int video_h;
	private int videoMode;
	private String aviFilePathName;
	// Power manager
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private PlayerView playerView;
	/**
	 * Zero means idle; once positive, each code 3 message adds one, and the message view is hidden
	 * when the count passes 5.
	 */
	private int cldShowMsg = 0;
	private int videoOk = 0;
	
	private String strRealtimeVideo;
	/**
	 * Written on the UI thread (onStop, onDestroy) and read by the decode thread on every pass, so
	 * volatile makes the false visible to that thread.
	 */
	private volatile boolean threadRun = false;

	@Override
	protected void onStop() {
		// The decode loop sees this on its next pass and returns, which lets onRestart join it.
		threadRun = false;
		super.onStop();
		Log.i("active", "onStop");
		wakeLock.release();
		// reset handler that handler may be invalid. onRestart puts it back.
		stoppedHandler = handler;
		handler = null;
		Log.i("active", "onStop ok");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// What onStop ended starts again: playback goes on from where it stopped, once the old
		// decode thread has finished its last pass.
		wakeLock.acquire();
		handler = stoppedHandler;
		try {
			playerView.thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The new thread's run() sets threadRun back to true, so no other flag has to be reset
		// here.
		playerView.thread = new Thread(playerView);
		playerView.thread.start();
	}

	public Handler getHandler() {
		return handler;
	}

	private void initPlayModeUI() {

	}

	/**
	 * -1 means no seek is pending; the listener stores the dragged position and the decode thread
	 * takes it and resets it to -1.
	 */
	private int progressCusPos = -1;

	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Calls to setProgress from the decode thread arrive with fromUser false, so
			// playback's own progress never triggers a seek.
			if (fromUser) {
				Log.i("seekbar:", "" + progress);
				progressCusPos = progress;
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			showMessageView.setVisibility(View.VISIBLE);
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			if (cloudTimes > 0) {
				playNow = 1;
			}
		}
	}

	private SeekBar seekBarCld;

	/**
	 * Needs the layout from initUI for findViewById, and must run before PlayerView.play, which
	 * sets seekBarCld's maximum.
	 */
	private void initSeekBar() {
		playNow = 1;
		cloudTimes = 0;
		minCloudTimes = 0;
		maxCloudTimes = 0;
		playTimes = 0;
		// initialize seek bar
		seekBarCld = (SeekBar) findViewById(R.id.seekBar);
		// set listener for seek bar.
		seekBarCld.setOnSeekBarChangeListener(new SeekBarListener());
		minTextView = (TextView) findViewById(R.id.textViewMinTimes);
		curTextView = (TextView) findViewById(R.id.textViewCurTimes);
		minTextView.setText("");
		curTextView.setText("");
	}

	private boolean playPause = false;
	private boolean mute = true;
	private Timer mTimer;
	private TimerTask task;

	private Bitmap pauseBitmap;
	private Bitmap playBitmap;
	private Bitmap volBitmap;
	private Bitmap muteBitmap;

	/**
	 * Decodes the four button images once, and starts in the playing, unmuted state so that run()
	 * decodes straight away.
	 */
	private void initNetModeUI() {
		audioDecoder = AudioDecoder.GetInstance();
		Resources myRes = getResources();
		playBitmap = BitmapFactory.decodeStream(myRes
				.openRawResource(R.raw.playvideo));
		pauseBitmap = BitmapFactory.decodeStream(myRes
				.openRawResource(R.raw.pausevideo));
		volBitmap = BitmapFactory.decodeStream(myRes
				.openRawResource(R.raw.vol));
		muteBitmap = BitmapFactory
				.decodeStream(myRes.openRawResource(R.raw.volmute));
		mute = false;
		playPause = true;
		// volume button shows the mute image
		ImageButton bv = (ImageButton) findViewById(R.id.imageButtonVol);
		bv.setImageBitmap(muteBitmap);

		// add play pause button.
		findViewById(R.id.imageButtonPlay).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ImageButton btn = (ImageButton) findViewById(R.id.imageButtonPlay);
						// Pausing stops audio and makes run() idle in 50 ms sleeps; resuming
						// restarts audio only when not muted.
						if (playPause) {
							audioDecoder.pause();
							playPause = false;
							btn.setImageBitmap(pauseBitmap);
						} else {
							playPause = true;
							btn.setImageBitmap(playBitmap);
							if (!mute)
								audioDecoder.play();
						}
					}
				});

	}

	private RelativeLayout rlbar;

	private int threadId;

	/**
	 * Inflates the layout, puts playerView into the video area, installs the layout as the content
	 * view, then sets up the controls and hides the message view and toolbar.
	 */
	private void initUI() {
		// 加载布局
		setContentView(R.layout.videoviewplay);

		playerView = new PlayerView(this);
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainScreenUI);
		RelativeLayout mainScreenUI = (RelativeLayout) layout
				.findViewById(R.id.view);
		RelativeLayout rlvideo = (RelativeLayout) (mainScreenUI
				.findViewById(R.id.viewVideo));
		// Index 0 places the video first in the layout, so the other children draw over it.
		rlvideo.addView(playerView, 0);
		setContentView(layout);

		showMessageView = (TextView) findViewById(R.id.textViewShowMessage);
		showMessageView.setText(" ");
		txtTime = (TextView) findViewById(R.id.textviewTime);

		// init net mode ui
		Log.i("videoplay", "int uibar");
		initNetModeUI();
		Log.i("videoplay", "NET_MODE init");

		RelativeLayout rlbar = (RelativeLayout) findViewById(R.id.CamAddBar);
		// 隐藏消息框和相机工具栏
		showMessageView.setVisibility(View.INVISIBLE);
		rlbar.setVisibility(View.INVISIBLE);
		Log.i("ui", "play..");
	}

	/**
	 * requestWindowFeature only works before any content view is set, which is why onCreate calls
	 * this before initUI.
	 */
	private void hideStatusBar() {
		// 隐藏StatusBar(即状态条)
		// 和隐藏ActionBar(即应用程序名称那个条)
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int flag_hideStatusBar = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window curWindow = getWindow();
		curWindow.setFlags(flag_hideStatusBar, flag_hideStatusBar);
	}

	private float touchX;
	private float touchY;

	private void initTimerTask() {
	}

	/**
	 * Cancels the task and its Timer together and nulls both, so a second call does nothing.
	 */
	private void clearTimerTask() {
		if (task != null) {
			task.cancel();
			task = null;
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	/**
	 * Order matters: the window features come first, the handler is created before initUI and play
	 * because play sends it code 4 and reads its fields.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideStatusBar();

		playinfo = new int[4];

		// Create bitmap
		bitmap = Bitmap.createBitmap(640, 352, Bitmap.Config.RGB_565);
		// Create CFile
		cfile = CFile.getInstance();
		ff = new FFmpeg(0, 0);

		// Power manager lock
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on during playback. The lock is released in onStop, taken again in
		// onRestart and let go for good in onDestroy.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "Bklight Lock");
		wakeLock.acquire();

		Log.i("VideoPlay", "onCreate");

		Intent intent = this.getIntent();
		strRealtimeVideo = this.getString(R.string.str_ui_realtime_video);
		videoMode = PLAY_MODE;
		aviFilePathName = intent.getExtras().getSerializable("FileName")
				.toString();
		Log.i("videoPlay", aviFilePathName);

		// Created on the UI thread, so every case touches views there. Times arrive in seconds and
		// are multiplied by 1000 for the calendar: arg1 = 90 becomes 90000 ms, formatted in the
		// local time zone.
		handler = new Handler() {
			// Shared by cases 4 and 6, both of which run only on this handler's thread.
			GregorianCalendar gc = new GregorianCalendar();
			SimpleDateFormat ft = new SimpleDateFormat("  HH:mm:ss \nyyyy-MM-dd");
			long seconds = 0;
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					findViewById(R.id.CamAddBar).setVisibility(View.INVISIBLE);
					showMessageView.setVisibility(View.INVISIBLE);
					clearTimerTask();
					break;
				case 2:
					// Get live audio and video, refresh screen
					playerView.postInvalidate();
					break;
				case 3:
					// New playback image refresh screen, video playback
					threadId = msg.arg1;
					playerView.postInvalidate();
					if (videoOk == 0) {
						videoOk = 1;
					}
					if (cldShowMsg > 0) {
						cldShowMsg++;
						if (cldShowMsg > 5) {
							cldShowMsg = 0;
							showMessageView.setVisibility(View.INVISIBLE);
						}
					}
					break;
				case 4:
					// Cloud playback initialization begin time
					seconds = minCloudTimes;
					gc.setTimeInMillis(seconds * 1000);
					minTextView.setText(ft.format(gc.getTime()));
					break;
				case 5:
					// Show the playback time in the message view
					seconds = msg.arg1;
					// Judge real-time video
					if (seconds == -1) {
						showMessageView.setText(strRealtimeVideo);
					} else {
						gc.setTimeInMillis(seconds * 1000);
						SimpleDateFormat ftd = new SimpleDateFormat(
								"    yyyy-MM-dd    \n" +
								"       HH:mm:ss    ");
						showMessageView.setText(ftd.format(gc.getTime()));
					}
					break;
				case 6:
					// Cloud playback update process time
					seconds = msg.arg1;
					gc.setTimeInMillis(seconds * 1000);
					curTextView.setText(ft.format(gc.getTime()));
					break;
				case 9:
					// New playback image refresh screen, video playback
					threadId = msg.arg1;
					playerView.postInvalidate();
					playerView.viewNewSize();
					break;
				default:
					break;
				}
			}
		};
		ff.setHandler(handler);

		initUI();
		initSeekBar();

		// Opens the file and starts decoding; if opening fails, the activity finishes and no
		// thread starts.
		playerView.play(videoMode);
	}

	// Switch screen orientation method
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation swaps the display width and height, so the scale and offsets must be
		// recomputed.
		playerView.viewNewSize();
	}

	protected void onDestroy() {
		audioDecoder.close();
		// onStop may already have released the lock, so only a held lock is released.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		Log.i("videoPlay", "ondestroy1");
		threadRun = false;
		Log.i("videoview", "ondestroy3");
		clearTimerTask();

		super.onDestroy();
		Log.i("videoplay", "ondestroy");
	}

	/**
	 * On finger up a hidden toolbar is shown; a visible one is hidden only when the touch y lies
	 * above the bar's top screen coordinate.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Handle touch event
		if (event.getAction() == MotionEvent.ACTION_UP) {
			RelativeLayout rlbar = (RelativeLayout) findViewById(R.id.CamAddBar);
			float x = event.getX();
			float y = event.getY();
			int[] location = new int[2];
			rlbar.getLocationOnScreen(location);
			if (rlbar.getVisibility() == View.INVISIBLE) {

				rlbar.setVisibility(View.VISIBLE);
			} else {
				if (location[1] > y) {
					rlbar.setVisibility(View.INVISIBLE);
				}
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * handler is null between onStop and onRestart, with its value kept in stoppedHandler; the
	 * decode thread therefore copies it and checks for null before posting.
	 */
	private Handler handler, stoppedHandler;
	private TextView txtTime;

	/**
	 * Both the surface that draws the bitmap and the Runnable the decode thread runs; its monitor
	 * guards the bitmap swaps.
	 */
	class PlayerView extends View implements Runnable {

		private Thread thread;
		/**
		 * Offsets in bitmap pixels, since onDraw scales the canvas before drawing.
		 */
		private int x = 0, y = 0;
		private Paint p = new Paint();
		private float scalew, scaleh;

		public PlayerView(Context context) {
			super(context);
			viewNewSize();
			p.setAntiAlias(true);
		}

		/**
		 * Fits the bitmap inside the display with one scale factor for both axes. With a 1920x1080
		 * display and a 640x352 bitmap, 1.778 < 1.818, so scale = 1920/640 = 3.0, x = 0 and y =
		 * (1080 - 1056)/2/3 = 4.
		 */
		public void viewNewSize() {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			clientw = dm.widthPixels;
			clienth = dm.heightPixels;
			video_w = bitmap.getWidth();
			video_h = bitmap.getHeight();

			if ((float) clientw / clienth < (float) video_w / video_h) {
				// 4.3< 16:9
				scalew = (float) clientw / video_w;
				scaleh = scalew;

			} else {
				// 4.3> 16:9
				scaleh = (float) clienth / video_h;
				scalew = scaleh;
			}
			// 偏移量
			x = (int) (((float) clientw - video_w * scalew) / 2 / scalew);
			y = (int) (((float) clienth - video_h * scaleh) / 2 / scaleh);
		}

		public void setContext(VideoView videoView) {

		}

		/**
		 * ret 1 means the file opened; playinfo is then filled once and code 4 shows the start
		 * time.
		 */
		public void play(int mode) {
			Log.i("play", "play start");
			int ret = -1;
			ret = ff.openRecordFile(aviFilePathName);
			if (ret == 1) {
				ff.getRecordFilePlayInfo(playinfo);
				cloudTimes = playinfo[0];
				minCloudTimes = playinfo[1];
				maxCloudTimes = playinfo[2];
				playTimes = playinfo[0];
				if (cloudTimes > 0) {
					// set video progress bar range
					seekBarCld.setMax(cloudTimes - 1);
				}

				Message message = new Message();
				message.what = 4;
				handler.sendMessage(message);
			} else {
				Log.i("play", "open err");
				finish();
				return;
			}

			// Create a new thread
			thread = new Thread(this);
			// Start thread
			thread.start();
		}

		public void onDraw(Canvas canvas) {

			// Scaling first makes x, y and the bitmap's size all grow by the same factor.
			canvas.scale(scalew, scaleh);
			super.onDraw(canvas);
			// The decode thread swaps the bitmap under the same lock, so a recycled one is never drawn.
			synchronized (this) {
				canvas.drawBitmap(bitmap, x, y, p);
			}
		}

		// Decode and playback loop
		public void run() {
			threadRun = true;
			int ret = -1;
			// Row width passed to the decoder; kept equal to the bitmap width whenever a size
			// change swaps the bitmap.
			int w = bitmap.getWidth();
			// Receives the audio data the decoder returns with code 6.
			byte[] audioBuf = new byte[2228];
			audioDecoder.play();
			while (threadRun) {
				try {
					// The position is copied and reset before seeking, so a drag made during the
					// seek waits for the next pass. Because this check comes before the pause
					// check, seeking works while paused.
					if (progressCusPos > -1) {
						ret = progressCusPos;
						progressCusPos = -1;
						ret = ff.seekRecordFile(ret);
						if (ret == -1) {
							Log.i("play", "seekRecordFile");
							threadRun = false;
							finish();
						} else {
							ff.getRecordFilePlayInfo(playinfo);
							playTimes = playinfo[3];
							Handler h = handler; // onStop may clear the field meanwhile
							if (h != null) {
								Message msg = new Message();
								msg.what = 6;
								msg.arg1 = playTimes;
								h.sendMessage(msg);
							}
						}
					}
					if (!playPause) {
						Thread.sleep(50);
						continue;
					}
					ret = ff.getNextDecodedFrameFromRecordFile(audioBuf,
							bitmap, w);

					// Codes: 6 audio chunk, 1 and 3 video frame (3 also moves the bar), 2 bar step
					// only, 5 bad frame, 320 and 640 a new frame width, -2 a fresh bitmap of the
					// current size, -1 closes the activity; any other value just loops again.
					switch (ret) {
						case 6 :
							try {
								audioDecoder.decoder(audioBuf);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							continue;

						case 1 :
						case 3 :
							if (ret == 3) {
								seekBarCld.setProgress(seekBarCld.getProgress()+1);
							}
							// refresh seek bar
							ff.getRecordFilePlayInfo(playinfo);
							playTimes = playinfo[3];
							Handler h = handler;
							if (h != null) {
								Message msg = new Message();
								msg.what = 6;
								msg.arg1 = playTimes;
								h.sendMessage(msg);
							}
							playerView.postInvalidate();
							continue;

						case -1 :
							finish();
							threadRun = false;
							continue;
						case 5 :
							// filter bad frame.
							Thread.sleep(2);
							continue;

						case 2 :
							seekBarCld.setProgress(seekBarCld.getProgress()+1);
							continue;

						// Locking on this PlayerView, the same monitor onDraw uses, keeps onDraw
						// from drawing the recycled bitmap. The new aspect ratio needs viewNewSize
						// afterwards.
						case 320 :
							w = 320;
							synchronized (this) {
								bitmap.recycle();
								bitmap = null;
								bitmap = Bitmap.createBitmap(w, 240, Bitmap.Config.RGB_565);
							}
							playerView.viewNewSize();
							continue;

						case 640 :
							w = 640;
							synchronized (this) {
								bitmap.recycle();
								bitmap = null;
								bitmap = Bitmap.createBitmap(w, 352, Bitmap.Config.RGB_565);
							}
							playerView.viewNewSize();
							continue;

						// The height follows w: 640 gives 352, any other width 240.
						case -2 :
							synchronized (this) {
								bitmap.recycle();
								bitmap = null;
								if (w == 640) {
									bitmap = Bitmap.createBitmap(w, 352, Bitmap.Config.RGB_565);
								} else {
									bitmap = Bitmap.createBitmap(w, 240, Bitmap.Config.RGB_565);
								}
							}
							continue;

						default :
							break;
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the loop still ends only when threadRun is
					// false.
					Thread.currentThread().interrupt();
				}
			}
		}

	}
}
