/*
 * Splash screen locked to portrait. It fades its image from 0.8 to 1.0 alpha over 1000 ms. When
 * the animation ends it opens ipcamera_main.
 */
package www.glinkwin.com.netcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class load extends Activity  {			
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
	    setContentView(R.layout.load);
	    ImageView ivload = (ImageView)findViewById(R.id.ivload);

	    AlphaAnimation anim = new AlphaAnimation(0.8f,1.0f);
	    anim.setDuration(1000);
	    ivload.setAnimation(anim);
	    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	    super.onCreate(savedInstanceState);
	 	anim.setAnimationListener(new Animation.AnimationListener(){

	 	@Override
	 	public void onAnimationStart(Animation animation)  {}

	 	@Override
	 	public void onAnimationRepeat(Animation animation)  {}

	 	@Override
	 	public void onAnimationEnd(Animation animation)
	    { 	        
	 		Intent intent = new Intent(load.this, ipcamera_main.class);
		    startActivity(intent);  
		    // Finishing removes the splash, so pressing back from the main screen does not return
		    // here.
		    load.this.finish();    	      
	     }          
		 
	   });
    } 
}
