/*
 * Runs a full-screen viewer for one to four network cameras, with seeking into stored video,
 * snapshots, recording, push-to-talk, alarm lists and per-camera settings. onCreate builds
 * everything in a fixed order: window flags and the wake lock, the shared singletons, one decoder
 * per camera from the intent extras, the message handler, the layout with one PlayerView per
 * camera, the seek bar, and then each view's polling thread. Those threads copy the active
 * camera's time span into shared fields and post numbered messages to the handler, which updates
 * labels and redraws on the UI thread. threadRun and handler are shared with the threads, and
 * onStop clears them to end the loops.
 */
package www.glinkwin.com.netcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SimpleDateFormat")
public class VideoView extends Activity implements OnItemClickListener{
	private PowerManager powerManager =null;
	private PowerManager.WakeLock wakeLock =null;
	private int decoderid ;
	private MediaPlayer mediaPlayer;
	private ProgressDialog progressDialog;
	
	private SeekBar seekBar;
	private TextView txtTime;

	
	/**
	 * Read only by the PlayerView loops; volatile so that a false written by onStop, onDestroy or
	 * a dialog cancel reaches those threads.
	 */
	private volatile boolean threadRun = true;
	/**
	 * Sized for four cameras, but initUI creates only the first objGroup entries.
	 */
	private PlayerView []playerView;
	private String aviFilePathName;

	private PopupWindow PopSettingWindow;
	/**
	 * Labels for the start of the stored span and for the current play time, filled by handler
	 * messages 4 and 6.
	 */
	private static TextView curTextView,minTextView;
	
	private CameraMgr camMgr;
	private CFile cfile;

	private FFmpeg [] ffGroup;
	private int [] netGroup;
	private String [] cam_name;
	
	static private Net net;

	private static TextView showMessageView;
	private SeekBar VideoSeekBar;
	
	/**
	 * Zero when idle. After a stored-video seek it is set to 1, then counted up once per frame
	 * message until the time overlay hides.
	 */
	private int cldShowMsg = 0;

	
	private String strRealtimeVideo ;
	/**
	 * Becomes 1 at the first frame message, which is when the connecting dialog is dismissed.
	 */
	private int videoOk=0;
	private static boolean uiactok = false;
	private SeekBar seekBarCld;
	/**
	 * Number of 10-second steps in the active camera's stored span. The seek bar maximum is this
	 * plus one, and the top position means live.
	 */
	private int cloudTimes;
	private long minCloudTimes,maxCloudTimes;

	/**
	 * Seek position per camera. -1 means live; any other value is the progress last chosen for
	 * that camera.
	 */
	private int[] cloudPlayPos;
	/**
	 * Recording flag per camera, 0 or 1, toggled by the record button and used to pick its icon.
	 */
	private int []  recordSts;
	
	/**
	 * Static, so a push-to-talk session in progress is shared across instances; onDestroy stops
	 * it.
	 */
	private static MP3Record recorder = null;
	
	private Bitmap recordBitmap,stopRecordBitmap;
	
	public static int ui_keydown = 0;
	
	private RelativeLayout rlbar;
	
	private CameraSet []camSet;

	/**
	 * Index of the camera that audio, the seek bar, recording and settings act on; kept below
	 * objGroup.
	 */
	private int activeGroup = 0;
	/**
	 * Camera count from the intent. The per-camera arrays are sized 4, so it must not exceed 4.
	 */
	int objGroup = 0;
	/**
	 * Screen size in pixels, written by PlayerView.viewNewSize and used to map a touch to a
	 * quadrant.
	 */
	private int screenw;
	private int screenh;

	private Timer mTimer;
	private TimerTask task;
	private float touchX;
	private float touchY;
	/**
	 * Time of the last pan command, used to keep pan commands at least 250 ms apart.
	 */
	private long touchSpeedTimes;
	
	/**
	 * Active camera's play time in seconds, copied by the polling threads; it also timestamps
	 * recording file names.
	 */
	private int playTimes;
	private boolean vibrate,playBeep,audioIsPlaying = false;
	private static final long VIBRATE_DURATION = 200L;
	private static final float BEEP_VOLUME = 0.5f;
	
	@Override
	protected void onStop()
	{
		super.onStop();
		progressDialog.cancel();
		// Ends the PlayerView polling loops after their current pass.
		threadRun = false;
		Log.i("active","onStop");
		
		// Worker loops read handler once per pass and post nothing while it is null.
		handler=null;
		Log.i("active","onStop ok");
	}
	
	/**
	 * Created by MessageRecevier and cleared by onStop; threads copy it into a local before
	 * posting.
	 */
	private Handler handler;
	public Handler getHandler() {
		return handler;
	}

	/*
	 * show dialog for wait connection
	 */
	private void showWaitProgressDlg(){
		// prepare for a progress bar dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("");
		progressDialog.setIcon(R.drawable.app_icon);
		progressDialog.setMessage(getString(R.string.str_ui_net_link));
		progressDialog.setIndeterminate(false);
		// Cancelable by the back key, which stops the threads and closes the activity; otherwise
		// the first frame message (case 9) dismisses it.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				Log.i("videoView", "dialog cancel");
				threadRun = false;
				finish();
			}
		});
		progressDialog.show();
	}
	
	private void initSeekBar(){
		cloudTimes = 0;
		minCloudTimes = 0;
		maxCloudTimes = 0;
		playTimes = 0;
		
		seekBarCld = (SeekBar) findViewById(R.id.seekBar);
		seekBarCld.setOnSeekBarChangeListener(new SeekBarListener());
		// cloudTimes was just zeroed, so the bar always starts with maximum 0; the polling threads
		// set the real maximum once a span is known.
		if(cloudTimes>0){
			seekBarCld.setMax(cloudTimes+1);
		}
		else seekBarCld.setMax(0);
		minTextView = (TextView) findViewById(R.id.textViewMinTimes);
		curTextView = (TextView) findViewById(R.id.textViewCurTimes);
		minTextView.setText("");
		curTextView.setText("");
	}
	
	private void SetProgress(int id){
		// Example: min 1000 and max 4600 give a 3600 s span, so cloudTimes is 360 and the maximum
		// 361. A live camera (-1) sits at 361; otherwise its stored position is restored.
		if(ffGroup[id].maxCloudTimes>=ffGroup[id].minCloudTimes)
			cloudTimes = (ffGroup[id].maxCloudTimes-ffGroup[id].minCloudTimes)/10;
		else
			cloudTimes = 0;
		seekBarCld.setMax(cloudTimes+1);
		if(cloudPlayPos[id]==-1) seekBarCld.setProgress(cloudTimes+1);
		else seekBarCld.setProgress(cloudPlayPos[id]);
		Log.i("set:", ""+cloudTimes);
		
	}
	
    /**
     * Wires the control bar. The visibility of imageButtonVol is the audio on/off state: several
     * handlers enable decoder audio only when it is visible.
     */
    @SuppressLint("NewApi")
	private void initNetModeUI(){
		// Starts muted, with the talk-in-progress icon hidden.
		findViewById(R.id.imageButtonVoiceing).setVisibility(View.INVISIBLE);
		findViewById(R.id.imageButtonVol).setVisibility(View.INVISIBLE);
		findViewById(R.id.imageButtonVolmute).setVisibility(View.VISIBLE);
		

		Resources myRes=getResources(); 

		// Both record icons are decoded once, so the record and switch buttons can swap them.
		recordBitmap =BitmapFactory.decodeStream(myRes.openRawResource(R.raw.record));
		stopRecordBitmap =BitmapFactory.decodeStream(myRes.openRawResource(R.raw.recstop));
		// Push-to-talk: pressing starts an MP3Record on the active camera's connection and mutes
		// that camera's audio. Releasing or cancelling stops it and restores audio from the volume
		// icon state. Returning false leaves the event to the button itself.
		findViewById(R.id.imageButtonVoice).setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A second ACTION_DOWN while a session runs is ignored.
					if (recorder == null) {
						recorder = MP3Record.getInstance(netGroup[activeGroup]);
						recorder.start();
						findViewById(R.id.imageButtonVoice).setVisibility(View.INVISIBLE);
						findViewById(R.id.imageButtonVoiceing).setVisibility(View.VISIBLE);
						ffGroup[activeGroup].AudioEnable(0);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (recorder != null) {
						try {
							 recorder.stop();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					recorder = null;
					findViewById(R.id.imageButtonVoice).setVisibility(View.VISIBLE);
					findViewById(R.id.imageButtonVoiceing).setVisibility(View.INVISIBLE);
					if (findViewById(R.id.imageButtonVol).getVisibility() == View.VISIBLE)
						ffGroup[activeGroup].AudioEnable(1);
					else
						ffGroup[activeGroup].AudioEnable(0);
					}
				}
				return false;
			}});

		
		ImageButton btn4=(ImageButton)findViewById(R.id.imageButton4View);
		// The switch button is shown only with two or more cameras.
		if (objGroup < 2)
			btn4.setVisibility(View.INVISIBLE);
		btn4.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				float dg;
				// Audio moves with the selection: the old camera is muted, and the new one is
				// enabled only if the volume icon shows audio on.
				if (ffGroup[activeGroup].AudioIsEnable() == 1)
					ffGroup[activeGroup].AudioEnable(0);
				// Cycles through the cameras; with 3 the order is 0, 1, 2, 0.
				if(activeGroup+1 < objGroup){
				activeGroup++;
				}
				else {
					activeGroup = 0;
				}


				if (findViewById(R.id.imageButtonVol).getVisibility() == View.VISIBLE)
					ffGroup[activeGroup].AudioEnable(1);
				else
					ffGroup[activeGroup].AudioEnable(0);
				
				// The icon's rotation marks the active quadrant: 0, 90, 270 and 180 degrees for
				// cameras 0 to 3. This matches the grid, where camera 1 is top right, 2 bottom
				// left and 3 bottom right.
				dg = 0;
				switch (activeGroup) {
				case 0:
					dg = 0;
					break;
				case 1:
					dg = 90;
					break;
				case 2:
					dg = 270;
					break;
				case 3:
					dg = 180;
					break;
				}
				btn4.setRotation(dg);
				
				// Shows the new camera's seek span and record state.
				SetProgress(activeGroup);
				if(recordSts[activeGroup]==1)
					((ImageButton)findViewById(R.id.imageButtonRecord)).setImageBitmap(stopRecordBitmap);
				else
					((ImageButton)findViewById(R.id.imageButtonRecord)).setImageBitmap(recordBitmap);
			}});

		
		findViewById(R.id.imageButtonPhoto).setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
        		// Takes a snapshot of every camera, named by camera name and the current local
        		// time.
        		GregorianCalendar gc = new GregorianCalendar();
        		gc.setTimeInMillis(System.currentTimeMillis());
        		SimpleDateFormat ftd = new SimpleDateFormat("yyyy-MM-dd(HH-mm-ss)");
        		String str = ftd.format(gc.getTime());
        		playBeepSoundAndVibrate();
        		for (int i = 0; i < objGroup; i++) {
				try {
					// Uses the same lock as PlayerView.onDraw, so the bitmap is not swapped while
					// it is saved.
					synchronized (ffGroup[i]) {
						cfile.saveBitmap(ffGroup[i].bitmap, cam_name[i]+"_"+str+".jpeg");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}}
        }});
		
		ImageButton btnVol = (ImageButton) findViewById(R.id.imageButtonVol);
		ImageButton btnMute= (ImageButton) findViewById((R.id.imageButtonVolmute));
		// Each button hides itself and shows the other, so one of the pair is visible at a time,
		// and AudioEnable follows.
		btnVol.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
				btnMute.setVisibility(View.VISIBLE);
				ffGroup[activeGroup].AudioEnable(0);
			}});
		btnMute.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
				btnVol.setVisibility(View.VISIBLE);
				ffGroup[activeGroup].AudioEnable(1);
			}});
	
		// Alarms are offered only for a single camera with alarms enabled; the polling thread uses
		// the same condition.
		if(objGroup>1||Net.alarmEnable()==0){
			findViewById(R.id.ImageButtonAlarm).setVisibility(View.INVISIBLE);
		}

		// Both popups share PopSettingWindow; each click builds a new window before showing it.
		findViewById(R.id.ImageButtonAlarm).setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				Log.i("videoview","setting");
				initalarmwindow();
				PopSettingWindow.showAtLocation(findViewById(R.id.ImageButtonAlarm).getRootView(), Gravity.CENTER, 0, 0);
		}});
		
		findViewById(R.id.ImageButtonSet).setOnClickListener(new ImageButton.OnClickListener(){
		public void onClick(View v){
			Log.i("videoview","setting");
			initsettingwindow();
			PopSettingWindow.showAtLocation(findViewById(R.id.ImageButtonSet).getRootView(), Gravity.CENTER, 0, 0);
		}});
		
		findViewById(R.id.imageButtonRecord).setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v) {
				// The file name takes its time from the camera's play time, not the phone clock; a
				// playTimes of 0 gives the epoch.
				long seconds = playTimes;
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTimeInMillis(seconds * 1000);
				SimpleDateFormat ftd = new SimpleDateFormat("yyyy-MM-dd(HH-mm-ss)");
				String str = ftd.format(gc.getTime());
				// Command 10 is sent both when starting and when stopping; starting also passes an
				// .avi path under cfile.filePath.
				if (recordSts[activeGroup] == 0) {
					recordSts[activeGroup] = 1;
					((ImageButton) findViewById(R.id.imageButtonRecord)).setImageBitmap(stopRecordBitmap);
					net.CObjCmd(netGroup[activeGroup], 10);
					net.CObjRecord(netGroup[activeGroup], cfile.filePath + cam_name[activeGroup] + "_" + str + ".avi");
				} else {
					recordSts[activeGroup] = 0;
					((ImageButton) findViewById(R.id.imageButtonRecord)).setImageBitmap(recordBitmap);
					net.CObjCmd(netGroup[activeGroup], 10);
				}
			}
		});

    }
    

	private void initUI(){
    	
		// The layout is set first so the video container can be found and filled, then it is set
		// again.
		setContentView(R.layout.videoviewnet);
		playerView = new PlayerView[4];
		// -1 marks each camera as live.
		for(int k=0;k<objGroup;k++) {
			playerView[k]= new PlayerView(this,k,objGroup); 
			cloudPlayPos[k]=-1;
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.mainScreenUI);
		RelativeLayout rl = (RelativeLayout) layout.findViewById(R.id.view);
		RelativeLayout rlvideo =(RelativeLayout)rl.findViewById(R.id.viewVideo);
		Log.i("videoView", "int uibar");
		// Adding at index k keeps the child order equal to the camera index.
		for(int k=0;k<objGroup;k++) 
			rlvideo.addView(playerView[k],k);
		setContentView(layout); 
		showMessageView = (TextView)findViewById(R.id.textViewShowMessage);
		showMessageView.setText(" ");
		txtTime = (TextView)findViewById(R.id.textviewTime);
		initNetModeUI();
		RelativeLayout rlbar = (RelativeLayout) findViewById(R.id.CamAddBar);
		showMessageView.setVisibility(View.INVISIBLE);
		rlbar.setVisibility(View.INVISIBLE);
		
		
		showWaitProgressDlg();
		
		// The shutter beep is loaded only in normal ringer mode; vibration is always on.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;

	}

	private void hideStatusBar(){
		// Must run before any setContentView, which is why onCreate calls it first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window curWindow = getWindow();
		curWindow.setFlags(flag, flag);
	}

	/**
	 * One-shot: after 5 s it posts message 1, whose handler hides the control bar and the message
	 * view and clears this timer.
	 */
	private void initTimerTask(){
		mTimer = new Timer();
		task = new TimerTask(){
			public void run(){
				Handler h = handler;
				if (h != null) {
					Message message = new Message();
					message.what = 1;
					h.sendMessage(message);
				}
			}
		};
		mTimer.schedule(task, 5000);
	}
	
	/**
	 * Does nothing when no timer is pending, so it can be called before every initTimerTask.
	 */
	private void clearTimerTask(){
		if(task!=null){
			task.cancel();
			task = null;
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	private void NoSleepInit(){
        powerManager=(PowerManager)getSystemService(POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on while viewing; onDestroy releases it.
        wakeLock=powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,"Bklight Lock");
        wakeLock.acquire();
	}
	
	private void NetFFmpegInit(){
		camMgr = CameraMgr.getInstance(this);
  		cfile = CFile.getInstance();
        net =  Net.getInstance();
	}
	
	private void AppParamInit(){
		touchSpeedTimes = 0;
		cam_name = new String[4];
		netGroup = new int[4];
		strRealtimeVideo = getString(R.string.str_ui_realtime_video);
		
		/* get extra */
		Intent i = getIntent();
		// obj_num defaults to 1. The per-camera extras carry a numeric suffix, e.g. cam_obj0 and
		// cam_obj1.
		objGroup = i.getIntExtra("obj_num", 1);
		if(objGroup>1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ffGroup = new FFmpeg[4];
        camSet = new CameraSet[4];
        recordSts = new int[4];
        cloudPlayPos = new int[4];
		for ( int k=0;k<objGroup;k++){
			int cam_idx =i.getIntExtra(String.format("cam_idx%d", k), 0);
			int cam_obj =i.getIntExtra(String.format("cam_obj%d", k), 0);
			cam_name[k] = i.getStringExtra(String.format("cam_name%d", k)); 
			netGroup[k] = cam_obj;
			// Each camera gets its own decoder on connection cam_obj, started at once; camSet
			// loads the stored settings for cam_idx.
			ffGroup[k] = new FFmpeg(cam_obj,k);
			ffGroup[k].DecoderStart();
			camSet[k] = new CameraSet(cam_idx);
			camSet[k].readSet();
			recordSts[k] = 0;
		}
		
	}

	
	private void MessageRecevier(){
		// Runs on the UI thread, and seconds, gc and ft are reused across messages. Codes: 1 hides
		// the bar, 4 and 6 set the span-start and current-time labels, 5 sets the seek preview
		// text, 9 marks a frame ready for decoder arg1, 10 resizes view arg1, 0x98 carries an
		// alarm payload and 0x80 switches the alarm icon on.
		handler = new Handler(){
			long seconds=0;
			GregorianCalendar gc = new GregorianCalendar();
			SimpleDateFormat ft = new SimpleDateFormat ("  HH:mm:ss \nyyyy-MM-dd");
			public void handleMessage(Message msg){
				switch(msg.what){
				
				case 1://clear
					findViewById(R.id.CamAddBar).setVisibility(View.INVISIBLE); 
					showMessageView.setVisibility(View.INVISIBLE); 
					clearTimerTask();
					break;
				case 4:
					seconds = minCloudTimes;
					if(seconds == 0){
						minTextView.setText("");
						break;
					}
					// Times arrive in seconds and are turned into milliseconds for the calendar.
					gc.setTimeInMillis(seconds*1000);
	            	minTextView.setText(ft.format(gc.getTime())); 
	            	break;
				case 5:
						seconds = msg.arg1;
						// -1 comes from the seek bar at its top position, and the live label is
						// shown instead of a time.
						if(seconds==-1){
							showMessageView.setText(strRealtimeVideo);
							break;
						}
						gc.setTimeInMillis(seconds*1000);
						SimpleDateFormat ftd = new SimpleDateFormat ("    yyyy-MM-dd    \n       HH:mm:ss    ");
						showMessageView.setText(ftd.format(gc.getTime())); 
					break;
				case 6:
	            	seconds = msg.arg1;
	            	if(seconds==0){
	            		curTextView.setText("");
	            		break;
	            	}
	            	gc.setTimeInMillis(seconds*1000);
	            	curTextView.setText(ft.format(gc.getTime())); 
	            	break;
				case 9:
					// Any decoder index at or above objGroup is ignored.
					decoderid = msg.arg1;
					if(decoderid<objGroup){
						playerView[decoderid].postInvalidate();
						if(videoOk==0) {
							videoOk = 1;
							progressDialog.dismiss();
						}
						// After a seek the time overlay stays for five more frames: cldShowMsg
						// goes from 1 to 6, then it resets and the overlay hides.
						if(cldShowMsg>0){
							cldShowMsg++;
							if(cldShowMsg>5){
								cldShowMsg = 0;
								showMessageView.setVisibility(View.INVISIBLE);
							}
						}
					}
					break;
				case 10:
					decoderid = msg.arg1;
					if(decoderid<objGroup)
						playerView[decoderid].viewNewSize();

					break;
				case 0x98://alarm
					Bundle bundleAlarm = msg.getData();
					// The payload is looked up under the hex form of arg1. For type 1, the int at
					// offset 8 is logged.
					byte[] msgbyte=bundleAlarm.getByteArray(String.format("%x",msg.arg1));
					int alarmType = Net.byteArrayToInt(msgbyte,0);
					if(alarmType==1)
					Log.i("alarm:", ""+Net.byteArrayToInt(msgbyte,8));
					break;
				case 0x80:
					((ImageButton)findViewById(R.id.ImageButtonAlarm)).setImageDrawable(getResources().getDrawable(R.raw.alarmen));
					break;
				default:  
					break;  
				}  
				
			}
		};
		// Only the first decoder is given the handler here.
		ffGroup[0].setHandler(handler); 
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i("VideoView", "onCreate");
        // Order matters: window features come before content, decoders before the handler that is
        // passed to ffGroup[0], and the views before their threads start.
        hideStatusBar();
        NoSleepInit();
        NetFFmpegInit();
        AppParamInit();
        MessageRecevier();
        initUI();
		initSeekBar(); 
        for(int k=0;k<objGroup;k++){
        	// Starts one polling thread per view.
        	playerView[k].play(0);
        }
    }
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
		// Recomputes each view's position and scale for the new screen size.
		for(int k=0;k<objGroup;k++){ playerView[k].viewNewSize(); }
	}
	
	@Override
    protected void onDestroy() {
		// Teardown: wake lock, threads, any push-to-talk session, then for each camera its decoder
		// and commands 10 and 3, then the timer and the beep player.
		wakeLock.release();
		Log.i("videoview","ondestroy1");
		threadRun = false;
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			recorder = null;
		}
		for (int k = 0; k < objGroup; k++) {
			Log.i("videoview", "objGroup exit:" + k);
			ffGroup[k].exit();
			net.CObjCmd(netGroup[k], 10);
			net.CObjCmd(netGroup[k], 3);
		}
        clearTimerTask();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
		Log.i("videoview","ondestroy");
		
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Converts an alarm time to a seek position using the step size from SetProgress. Example:
		// span 3600 s, max 361, so 3600/361 = 9, plus one gives steptimes 10. An alarm at min+1200
		// then lands on progress 1200/10 + 1 = 121. Before a span is known the maximum is 0, and
		// the step is then 1 s.
		int steptimes = seekBarCld.getMax() == 0 ? 0 : (int) (maxCloudTimes - minCloudTimes) / seekBarCld.getMax();
		steptimes++;
		// Alarms earlier than the stored span, or with a time of zero or less, are ignored.
		if (Net.alarmListIntArray[position][0] < minCloudTimes || (Net.alarmListIntArray[position][0] <= 0)) {

		} else {
			seekBarCld.setProgress((int) (Net.alarmListIntArray[position][0] - minCloudTimes) / steptimes + 1);
			// Storing the position takes the camera out of live mode, which also turns off panning
			// for it.
			cloudPlayPos[activeGroup]=seekBarCld.getProgress();
			net.CObjCloudView(netGroup[activeGroup], Net.alarmListIntArray[position][0]);
			Log.i("times:", String.format("%x",Net.alarmListIntArray[position][0]));
			// Starts the five-frame time overlay.
			cldShowMsg = 1;
		}
    }
	
	private List<String> getData(){
        List<String> data = new ArrayList<String>();
        // Null entries are skipped.
        for (int i = 0; i < Net.alarmCnt; i++) {
            if (Net.alarmListStrArray[i] == null) {

            } else {
                Log.i("list", Net.alarmListStrArray[i]);
                data.add(Net.alarmListStrArray[i]);
            }
        }
        return data;        
    }
	
	private void initalarmwindow() {
		// Stores the camera's current alarm count through CameraAlarmReadCntStore before the list
		// is built.
		camMgr.CameraAlarmReadCntStore(camSet[activeGroup].camidx, camMgr.CameraAlarmCnt(camSet[activeGroup].camidx));
		View alarm_view = getLayoutInflater().inflate(R.layout.alarm_list, null, false);
		ListView list = (ListView) alarm_view.findViewById(R.id.listView);
		MyAdapter mylist = new MyAdapter(this, R.layout.file_list_item, getData());
		list.setAdapter(mylist);
		list.setOnItemClickListener(this);
		// Focusable popup with a transparent background. Touching its root view dismisses it and
		// clears the field, and item clicks go to onItemClick.
		PopSettingWindow = new PopupWindow(alarm_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		PopSettingWindow.setBackgroundDrawable(dw);
		alarm_view.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if ((PopSettingWindow != null) && (PopSettingWindow.isShowing())) {
					PopSettingWindow.dismiss();
				    PopSettingWindow = null;
				}
				return false;
			}
		});

	}

	private void initsettingwindow(){
		View Setting_view = getLayoutInflater().inflate(R.layout.video_setting, null, false);
		
		PopSettingWindow = new PopupWindow(Setting_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		PopSettingWindow.setBackgroundDrawable(dw);

		CheckBox motionAlarm = (CheckBox) Setting_view.findViewById(R.id.motionenable);
		CheckBox RadioRotate = (CheckBox) Setting_view.findViewById(R.id.radiorotate);
		RadioButton Radio0 = (RadioButton) Setting_view.findViewById(R.id.radionormal);
		RadioButton Radio1 = (RadioButton) Setting_view.findViewById(R.id.radiohigh);
		RadioButton Radio2 = (RadioButton) Setting_view.findViewById(R.id.radiosuperhigh);
		SeekBar Ratebar = (SeekBar) Setting_view.findViewById(R.id.ratebar);
		// Controls are filled before their listeners are attached, so filling them neither sends
		// commands nor changes camSet.
		if(camSet[activeGroup].rotate==0) RadioRotate.setChecked(false);
		else RadioRotate.setChecked(true);
		if(camSet[activeGroup].video_mode==0) Radio0.setChecked(true);
		else if(camSet[activeGroup].video_mode==1) Radio1.setChecked(true);
		else if(camSet[activeGroup].video_mode==2) Radio2.setChecked(true);
		else {
			// Any stored mode other than 0 to 2 is replaced by 2.
			camSet[activeGroup].video_mode = 2;
			Radio2.setChecked(true);
		}
		if (camSet[activeGroup].mt == 1)
			motionAlarm.setChecked(true);
		else
			motionAlarm.setChecked(false);
		// Frame rates above 5 are stored as 5 before the bar is set.
		if(camSet[activeGroup].fps>5) camSet[activeGroup].fps = 5;
		Ratebar.setProgress(camSet[activeGroup].fps);	
		
		Setting_view.setOnTouchListener(new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if ((PopSettingWindow != null) && (PopSettingWindow.isShowing())) {
				PopSettingWindow.dismiss();
				PopSettingWindow = null;
			}
			return false;
		}

	});
	
		Ratebar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Edits go into camSet at once. Only the set button writes them to storage through
				// wirteSet; cancel leaves the in-memory values as edited.
				camSet[activeGroup].fps = progress;
			}

		});
		// set button "设置"
		Button btn_setting = (Button) Setting_view.findViewById(R.id.buttonset);
		btn_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				camSet[activeGroup].wirteSet();
				PopSettingWindow.dismiss();
			}
		});

		// set button "取消"
		Button btn_cancel = (Button) Setting_view.findViewById(R.id.buttoncancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopSettingWindow.dismiss();  
				PopSettingWindow = null;
			}
		});

		// The motion alarm choice is sent to the camera immediately, without waiting for the set
		// button.
		motionAlarm.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					camSet[activeGroup].mt = 1;
					net.CObjAlarmEnable(netGroup[activeGroup], 1);
				}else{
					camSet[activeGroup].mt = 0;
					net.CObjAlarmEnable(netGroup[activeGroup], 0);
				}
			}});
		RadioRotate.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					camSet[activeGroup].rotate = 1;
				}else{
					camSet[activeGroup].rotate = 0;
				}
			}});

		RadioGroup Rbtn_VGA = (RadioGroup) Setting_view.findViewById(R.id.radioGroup1);
		Rbtn_VGA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId){
				case R.id.radionormal:
					camSet[activeGroup].video_mode=0;
					break;
				case R.id.radiohigh:
					camSet[activeGroup].video_mode=1;
					break;
				case R.id.radiosuperhigh:
					camSet[activeGroup].video_mode=2;
					break;
				}
					
				
			}
			
		});
		
	}
	
    /**
     * True between a drag and its ACTION_UP, so that the release is not taken as a tap.
     */
    private boolean touch_move = false;
    @Override
	public boolean onTouchEvent(MotionEvent event){
		int actionid = event.getAction();
		int objidx;
		switch(actionid){
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:{
				float x = event.getX();
				float y = event.getY();
				float dx = x-touchX;
				float dy = y-touchY;
	        	// A move counts as a drag once it passes 20 px on either axis.
	        	if(Math.abs(dx)>20 || Math.abs(dy)>20){
	        		touch_move = true;
	        		// Pan commands are sent at most every 250 ms. The quadrant comes from the drag
	        		// origin; e.g. on a 1920x1080 screen, a drag starting at (1500, 300) pans
	        		// camera 1.
	        		if(System.currentTimeMillis()-touchSpeedTimes>250){
	        			if(objGroup>1)
	        			{
						if(	touchX > (screenw/2)){
							if(	touchY > (screenh/2)) objidx = 3;
							else objidx = 1;
						}
						else{
							if(	touchY < (screenh/2)) objidx = 0;
							else objidx = 2;
						}
	        			}else objidx=0;
	        			// Only live cameras pan. The command follows the dominant axis, with its
	        			// sign reversed.
	        			if(cloudPlayPos[objidx]==-1&&objidx<objGroup){
	        				if(Math.abs(dx)>Math.abs(dy))
	        					net.CObjAdjView(netGroup[objidx], (int)-dx,0);
	        				else 
		        				net.CObjAdjView(netGroup[objidx], 0,(int)-dy);
	        			}
						// The origin moves only when a command is sent, so small moves add up.
						touchX = x;
						touchY = y;
	        			touchSpeedTimes = System.currentTimeMillis();
	        		}
	        	}
			}break;
		case MotionEvent.ACTION_UP:
			if (touch_move) {
				touch_move = false;
				return super.onTouchEvent(event);
			}
			RelativeLayout rlbar = (RelativeLayout) findViewById(R.id.CamAddBar);
			float x = event.getX();
			float y = event.getY();
			int[] location = new int[2];
			rlbar.getLocationOnScreen(location);
			// A tap within 150 px above the bar top or on the bar toggles it. With the bar at y
			// 1000, a tap at 900 shows a hidden bar or hides a visible one, a tap at 1100 only
			// shows it, and a tap at 800 does nothing. Showing the bar restarts the 5 s auto-hide.
			if(y+150>location[1]){
				if(rlbar.getVisibility()==View.INVISIBLE){
					rlbar.setVisibility(View.VISIBLE);
					clearTimerTask();
					initTimerTask();
				}else if(location[1]>y){
					rlbar.setVisibility(View.INVISIBLE);
				}
			}
			break;  
		}
		return super.onTouchEvent(event);  
	}
	
    
    /**
     * Rewinds after each beep so the next start plays from the beginning.
     */
    private final OnCompletionListener beepListener = new OnCompletionListener(){
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	private void initBeepSound() {
		// Only set up when the ringer is in normal mode. If loading fails, the player is released,
		// mediaPlayer stays null and the beep is skipped.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.camera_click);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				try {
					file.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		// The beep plays only if the sound loaded.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

    /**
     * In-memory copy of one camera's stored video settings. readSet and wirteSet use param in this
     * order: quality, fps, video mode, rotate, motion alarm flag, mtcnt.
     */
    public class CameraSet{
    	int[] param = new int[6];
    	int quality;
    	int fps;
		int video_mode;
		public int camidx;
		int rotate;
		int mt,mtcnt;
    	CameraSet(int idx){
    		camidx = idx;
    	}
    	public void readSet(){
    		camMgr.CameraGetVideoSet(camidx, param);
    		quality = param[0];
    		fps = param[1];
    		video_mode = param[2];
    		rotate  = param[3];
    		mt = param[4];
    		mtcnt = param[5];
    	}
    	public void wirteSet(){
    		
    		param[0]= quality;
    		param[1] = fps;
    		param[2] = video_mode ;
    		param[3] = rotate ;
       		param[4] = mt;
    		param[5] = mtcnt;
    		camMgr.CameraSetVideoSet(camidx,param);
    	}

    }
    
	/**
	 * One per camera: it draws that decoder's bitmap and runs a polling thread.
	 */
	class PlayerView extends View implements Runnable{
		private int clientw;
		private int clienth;
		private int x,y;
		int video_w;
		int video_h;
		private float scalew,scaleh;
		private int playerid;
		private int grps;
		private Thread thread;
		private Paint p = new Paint();
		private int rotate;
		public PlayerView(Context context,int id,int group) {
			super(context);
			playerid = id;
			grps = group;
			viewNewSize();
			p.setAntiAlias(true);
		}
		
		public void viewNewSize(){
			DisplayMetrics dm = new DisplayMetrics();  
			getWindowManager().getDefaultDisplay().getMetrics(dm);   
			clientw = dm.widthPixels;
			clienth = dm.heightPixels;  
			screenw = clientw;
			screenh = clienth;
			video_w=ffGroup[playerid].video_w; 
			video_h=ffGroup[playerid].video_h; 
			// With several cameras, each view takes a quarter of the screen, scaled on each axis
			// separately. The centre is (w/4, h/4), moved half a screen right for odd ids and down
			// for ids 2 and 3.
			if(grps>1){
				scalew = (clientw/2f)/video_w;
				scaleh = (clienth/2f)/video_h;
				x=clientw/4+clientw/2*(playerid &1);
				y=clienth/4+clienth/2*(playerid/2);
			}
			else{
				// A single camera is centred and scaled uniformly to fit. Example: a 1920x1080
				// screen with 640x480 video gives 1.78, which is not below 1.33, so the scale is
				// 1080/480 = 2.25 and the image is 1440 wide.
				x = clientw/2;
				y = clienth/2;
				if((float)clientw/clienth<(float)video_w/video_h){
					scaleh=scalew=(float)clientw/video_w;
				}
				else scalew=scaleh=(float)clienth/video_h;
			}
		}
		public void setContext (VideoView videoView) {
			
		}
		public void play(int mode){
			thread = new Thread(this);
			thread.start();  
		}

		public void onDraw(Canvas canvas) {  
			super.onDraw(canvas);   
			// The origin is placed at the cell centre, so a 180-degree rotation flips the picture
			// in place, and the bitmap is drawn centred there.
			canvas.translate(x, y);  
			if(camSet[playerid].rotate==1) canvas.rotate(180); 
			canvas.scale(scalew,scaleh);
			// The decoder swaps its bitmap under this lock, so a recycled one is never drawn.
			synchronized (ffGroup[playerid]) {
				canvas.drawBitmap(ffGroup[playerid].bitmap, -(video_w/2), -(video_h/2),p);
			}
		}
		
		/**
		 * Every view runs this loop, and each reads the active camera's decoder rather than its
		 * own, so with several cameras several threads write the same values to the shared fields.
		 */
		public void run() {
			int oldcldt = 0;
			int oldplaytimes=0;
			int alarmsecond= 10;//alarm times
			int alarmok=0;
			while (threadRun) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				minCloudTimes=ffGroup[activeGroup].minCloudTimes;
				maxCloudTimes=ffGroup[activeGroup].maxCloudTimes;
				playTimes = ffGroup[activeGroup].playTimes;
					if(maxCloudTimes>minCloudTimes)cloudTimes = (int) (maxCloudTimes-minCloudTimes)/10;//10s
					
				// One read per pass: onStop may clear the field while this thread runs.
				Handler h = handler;
				if (h != null) {
					// Messages go out only on change: 4 when the step count changes, 6 when the
					// play time changes. The bar follows the live end unless the camera has a
					// stored position.
					if (cloudTimes != oldcldt) {
						oldcldt = cloudTimes;
						if (cloudTimes > 0)
							seekBarCld.setMax(cloudTimes + 1);
						else
							seekBarCld.setMax(0);
						if (cloudPlayPos[activeGroup] == -1 && cloudTimes > 0) {
							seekBarCld.setProgress(cloudTimes + 1);
						}
						Message message = new Message();
						message.what = 4;
						h.sendMessage(message);
					}
					if (oldplaytimes != playTimes) {
						oldplaytimes = playTimes;
						Message msg = new Message();
						msg.what = 6;
						msg.arg1 = playTimes;
						h.sendMessage(msg);
					}
				}
				
				// Alarm handling runs only for a single camera with alarms enabled.
				if(objGroup>1||Net.alarmEnable()!=1) continue;
				
				// The alarm icon is switched on once, at the first pass that sees alarms.
				if((Net.alarmCnt>0)&&(alarmok==0)&&(h!=null)){
					alarmok = 1;
					Message msg = new Message();
					msg.what = 0x80;
					msg.arg1 = 1;
					h.sendMessage(msg);
				}
    			// alarmsecond drops by one each pass, and the list is fetched when it is positive
    			// with low bits 3. That happens at 7 and 3 after start, then at 3 after each reset
    			// to 4, so every 25 passes of the 500 ms sleep, about 12.5 s.
    			if((--alarmsecond>0)&&((alarmsecond)&3)==3){
    				for(int i=0;i<objGroup;i++)
    					if(camMgr.CameraAlarmEn(camSet[i].camidx)==1)
    						net.CObjGetAlarmList(netGroup[i]);
    			}
    			if(alarmsecond<-20) alarmsecond = 4;
			}
		}
	} 

	class SeekBarListener implements OnSeekBarChangeListener{
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if(cloudTimes>0){
				// Maps progress to seconds with the integer step span/max. Example: span 3600 and
				// max 361 give a step of 9, so progress 100 previews min+900, and the top position
				// 361 means live.
				long step = (maxCloudTimes-minCloudTimes)/seekBar.getMax()*progress;
				step += minCloudTimes;
				Message message = new Message();
				message.what = 5;
				if(progress==seekBar.getMax()) 
					message.arg1=-1;
				else
					message.arg1=(int)step;
				handler.sendMessage(message);
			}
		}
		public void onStartTrackingTouch(SeekBar seekBar){
			showMessageView.setVisibility(View.VISIBLE);}
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(cloudTimes>0){
				// Uses the same mapping. The chosen position is stored, taking the camera out of
				// live mode; at the top position -1 restores live mode and is sent to the
				// connection.
				int step = (int)(maxCloudTimes-minCloudTimes)/seekBar.getMax()*seekBar.getProgress();
				if(seekBar.getProgress()==seekBar.getMax()){
					cloudPlayPos[activeGroup]=-1;
					net.CObjCloudView(netGroup[activeGroup],-1);
				}
				else {
					cloudPlayPos[activeGroup]=seekBar.getProgress();
					net.CObjCloudView(netGroup[activeGroup], (int)(step+minCloudTimes));
				}
				cldShowMsg = 1;
			}
		}
	}
}
