/*
 * Main screen with three tabs: the camera list, a photo file list (file_type 1) and a video file
 * list (file_type 0). Radio buttons switch the tabs by tag. The native ffmpeg and netcamera
 * libraries load once when the class loads. The screen is locked to portrait. When
 * Net.alarmEnable() returns 1, an "MT_ALARM" broadcast is scheduled to repeat every 12 s.
 */
package www.glinkwin.com.netcamera;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class ipcamera_main extends TabActivity {	
	 
	private RadioButton Rdbt_cam,Rdbt_photo,Rdbt_video,Rdbt_setting;
	private TabHost tabHost;

	static {
		// Loaded in a static block, so both libraries are in place before any instance runs
		// onCreate.
		System.loadLibrary("ffmpeg");
		System.loadLibrary("netcamera");
    }
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		 super.onCreate(savedInstanceState);
		 Log.i("main","onCreate");
	     setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	     setContentView(R.layout.cammain);
	     init_view(); 

	     // RTC_WAKEUP fires from now and every 12*1000 ms, waking the device if it sleeps.
	     if( Net.alarmEnable() == 1 ){
	    	 Intent intent = new Intent("MT_ALARM");  
	    	 PendingIntent pi = PendingIntent.getBroadcast(this,0,intent,  0); 
	    	 AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);  
	    	 am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), 12*1000, pi);  
	     }
	 } 		

	 //TAB按鈕控件 
	 private void init_view() { 
		 Rdbt_cam = (RadioButton) findViewById(R.id.radiocamera); 
		 Rdbt_photo = (RadioButton) findViewById(R.id.radiophoto); 
		 Rdbt_video = (RadioButton) findViewById(R.id.radiovideo); 
		 MyClickListener listener = new MyClickListener(); 
		 tabHost = getTabHost(); 
		 //摄像头
		 TabSpec cameraSpec = tabHost.newTabSpec("cameralist").setIndicator("cameralist").setContent( new Intent(this, camera_list.class)); 
		 tabHost.addTab(cameraSpec);
		 //图片
		 Intent it = new Intent(this, FileListView.class);
		 it.putExtra("file_type", 1);
		 TabSpec photoSpec = tabHost.newTabSpec("camerabmp").setIndicator("camerabmp").setContent(it); 
		 tabHost.addTab(photoSpec);
		 //视频
		 Intent it1 = new Intent(this, FileListView.class);
		 it1.putExtra("file_type", 0);
		 TabSpec videoSpec = tabHost.newTabSpec("cameravideo").setIndicator("cameravideo").setContent(it1); 
		 tabHost.addTab(videoSpec);

		 Rdbt_cam.setOnClickListener(listener);
		 Rdbt_photo.setOnClickListener(listener);
		 Rdbt_video.setOnClickListener(listener);  
	} 

	@Override
	protected void onDestroy(){
		Log.i("main","destroy....");
		if( Net.alarmEnable() == 1 ){
			Intent intent = new Intent("MT_ALARM");  
			// Same action and request code 0 as in onCreate, so this PendingIntent matches that
			// one and setRepeating replaces its schedule.
			PendingIntent pi = PendingIntent.getBroadcast(this,0,intent,  0); 
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);  
			am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), 12*1000, pi);    
		}
		super.onDestroy();
	} 

	// 对于TAB按钮的监听处理 
	class MyClickListener implements View.OnClickListener { 
		/**
		 * Maps each radio button id to its tab tag; clicks from any other view change nothing.
		 */
		@Override 
		public void onClick(View v) { 
			Log.v("Test", v.toString()); 
			// 设置TAB显示哪个界面 
			switch (v.getId()) { 
			case R.id.radiocamera: 
				tabHost.setCurrentTabByTag("cameralist"); 
	            Log.i("main","tab1");
				break;
			case R.id.radiophoto: 
				tabHost.setCurrentTabByTag("camerabmp"); 
				break;
			case R.id.radiovideo: 
				tabHost.setCurrentTabByTag("cameravideo"); 
				break; 
			} 
		} 
	} 
}
