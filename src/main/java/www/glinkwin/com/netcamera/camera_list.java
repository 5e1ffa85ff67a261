/*
 * Lists the saved cameras, gives each one a network object, shows each camera's link and host
 * status in its row, and opens the video view for one camera or for a group of up to four.
 * onCreate starts CameraMgr and Net, passes Net a Handler, wires the toolbar and two group
 * buttons, fills the list and starts a polling thread. onResume rebuilds the list. Status messages
 * that reach the Handler become row text through cameraStatus. The thread checks alarm counters
 * and asks the Handler to refresh the list. The rows are matched to CameraMgr by index and shared
 * with the thread, so rebuild, delete and poll all lock the activity.
 */
package www.glinkwin.com.netcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class camera_list extends Activity implements Runnable   {

    /**
     * Camera store read by index (count, cid, name, password, object, alarm counters); set in
     * NetFFmpegInit before any list work.
     */
    private CameraMgr  camMgr = null;
	/**
	 * One map per camera, in CameraMgr index order; run, cameraStatus and onDestroy use the same
	 * index i for both, so the two must stay aligned.
	 */
	private ArrayList<HashMap<String, Object>> mylist;
	private MyBaseAdapter mAdapter;
	/**
	 * Time of the back press that last showed the exit toast; a second press within 2000 ms of it
	 * finishes the activity.
	 */
	private long exitTime;
    /**
     * Volatile so the polling thread sees onDestroy clearing it.
     */
    private volatile boolean threadRun;
    /**
     * The long-press menu dialog shown most recently; its buttons and handler message 0x88 dismiss
     * it.
     */
    private AlertDialog dialog;
    private Net net = null;
    private Handler handler =null;

	/**
	 * One group per group button; the index is the id given to BarButtonGroup0 and
	 * BarButtonGroup1, which create them.
	 */
	videoGroup	vGroup[] = new videoGroup[2];
	/**
	 * Holds up to four camera letters, each being 'A' plus the camera's list position; slots past
	 * cnt hold a space.
	 */
	public class videoGroup {
		public  int  cnt;
		public  int  grp[]= new int[4];

		videoGroup(){
			reset();
		}
		public void reset(){
			cnt = 0;
			// Space padding lets the label in groupClick print unused slots as blanks.
			for( int i = 0; i < 4; i++ )
				grp[i] = ' ';
		}
		public  boolean isfull(){
			return cnt==4;
		}
		/**
		 * Checks only filled slots, so the space padding never counts as a member.
		 */
		public  boolean exist(int ch){
			for( int i = 0; i < cnt; i++ ){
				if( grp[i] == ch )
					return true;
			}
			return false;
		}
		public  int at(int idx){
			return grp[idx]; 
		}
		/**
		 * Returns false when the group is full or already holds ch; adding 'B' twice leaves cnt at
		 * 1.
		 */
		public  boolean addCam(int ch){
			if( cnt < 4 ){
				if( !exist(ch) ){
					grp[cnt] = ch;
					cnt++;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Must run before the handler and list setup in onCreate, since both use camMgr and net.
	 */
	private void NetFFmpegInit() throws SocketException {
		camMgr = CameraMgr.getInstance(this);
		net = Net.getInstance();
		net.netInit(this);
	}
	
    /**
     * Chooses between adding and launching by the cam_sel flag of the row at MyBaseAdapter.selidx.
     * If the flag is 1, the row is unmarked, its letter is added, and the label redraws all four
     * slots as a 2x2 grid. Otherwise every member's name, object and position go into the intent
     * under suffixes 0 to cnt-1.
     */
    private	void groupClick(final int id, TextView tv){
    	// Nothing to add when the selected row is no longer in the list, or the list is empty.
    	if( mAdapter.getCount() <= MyBaseAdapter.selidx )
    		return;
		HashMap<String, Object> map = mylist.get(MyBaseAdapter.selidx);
		int sel = (Integer) map.get("cam_sel");
		if( sel == 1 ){
			if( !vGroup[id].isfull() ){
				map.put("cam_sel", 0);
				mAdapter.notifyDataSetChanged();
				// Letter is position plus 'A', so position 2 becomes 'C'; subtracting 'A' below
				// turns it back into a list position.
				if( vGroup[id].addCam(MyBaseAdapter.selidx+'A') ){
					tv.setText(String.format ("  %C  %C\n  %C  %C",vGroup[id].at(0),vGroup[id].at(1),vGroup[id].at(2),vGroup[id].at(3)));
				}
			}
		}else {
			// An empty group launches nothing.
			if( vGroup[id].cnt == 0 )
				return;
			Intent intent =  new Intent(camera_list.this,VideoView.class); 
			intent.putExtra("obj_num", vGroup[id].cnt);

			// VideoView opens if any member's CObjCmd(obj, 12) returns 1, not only when all do.
			boolean sendok = false;
			for( int i = 0; i < vGroup[id].cnt; i++ ){
				{ 
				// Group letters stand for list positions, which shift when a row is deleted; that
				// is why deletion clears both groups.
				HashMap<String, Object> map0 = mylist.get(vGroup[id].at(i)-'A');	
	        	int obj = (Integer) map0.get("cam_obj");

                intent.putExtra(String.format("cam_name%d",i), map0.get("cam_name").toString());
                intent.putExtra(String.format("cam_obj%d",i),  obj );
                intent.putExtra(String.format("cam_idx%d",i),  vGroup[id].at(i)-'A' );
                if( net.CObjCmd(obj, 12 ) == 1  ){
                	sendok= true;
                }
		    }
			}
			if( sendok )
            	startActivity(intent);
		}
    }

    /**
     * Creates group id anew and binds the first group button: a click runs groupClick, a long
     * press empties the group and blanks its label. Returning false leaves the long press
     * unconsumed.
     */
    private	void BarButtonGroup0(final int id){
		vGroup[id] = new videoGroup();
		final RelativeLayout rellayout = (RelativeLayout) findViewById(R.id.imageView40); 
		final TextView tv = (TextView)findViewById(R.id.textView40);	
		rellayout.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	groupClick(id,tv);
            } 
        }); 
		rellayout.setOnLongClickListener(new View.OnLongClickListener() {
 		@Override   
			public boolean onLongClick(View v)   
				{
				vGroup[id].reset();
                tv.setText(" ");
                return false;   
		}
		});
	}

    /**
     * Same as BarButtonGroup0 but bound to the second group button and its label.
     */
    private	void BarButtonGroup1(final int id){
		vGroup[id] = new videoGroup();
		final RelativeLayout rellayout = (RelativeLayout) findViewById(R.id.imageViewV41); 
		final TextView tv = (TextView)findViewById(R.id.textView41);	
		rellayout.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	groupClick(id,tv);
            } 
        }); 
		rellayout.setOnLongClickListener(new View.OnLongClickListener() {
	 		@Override   
				public boolean onLongClick(View v)   
					{
					vGroup[id].reset();
	                tv.setText(" ");
	                return false;   
			}
			});
	}

	private	void BarButtonAddCamera(){
		final RelativeLayout rellayout = (RelativeLayout) findViewById(R.id.imageViewAdd); 
		rellayout.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
                // Add mode (editmode 0) with empty fields; onResume rebuilds the list when this
                // activity returns to the front.
                Intent intent =  new Intent(camera_list.this,camera_add.class); 
                intent.putExtra("editmode", 0);
                intent.putExtra("cam_name", "");
                intent.putExtra("cam_cid",  "");
                intent.putExtra("cam_pwd",  "");
                startActivity(intent);
			} 
		}); 
	}

	private	void BarButtonSet(){
		final RelativeLayout rellayoutset = (RelativeLayout) findViewById(R.id.imageViewSet); 
		rellayoutset.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				Intent intent =  new Intent(camera_list.this,netsetup.class); 
				startActivity(intent);
			} 
		}); 
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		setContentView(R.layout.camera_list); 
		super.onCreate(savedInstanceState);

        // A SocketException from Net start-up is only logged; setup goes on and still uses net.
        try {
			NetFFmpegInit();
		} catch (SocketException e) {
			e.printStackTrace();
		}

        // Message codes: 1 refreshes the list after a poll, 0x88 dismisses the long-press dialog,
        // and 0x98 carries one object's status bytes.
        handler = new Handler(){
 		public void handleMessage(Message msg) {
 			switch(msg.what){
    		    case 1:
 			    	mAdapter.notifyDataSetChanged();
 			    break;
 			    case 0x88:
 			    	dialog.dismiss();
                break;
 			    case 0x98:
 			    	// camera status report for one object
 			    	Bundle  camdata = msg.getData();
 			    	// The bytes are stored under arg1 written in hex, so arg1 26 reads key "1a".
 			    	// Ints are read at byte offsets 0, 4, 8, 12 and 16. Unless the int at offset 0
 			    	// is 1, offset 4 is passed as the object, 8 as linksts, 12 as hoststs and 16
 			    	// as logindate.
 			    	byte[] msgbyte = camdata.getByteArray(String.format("%x",msg.arg1));
 			    		if(Net.byteArrayToInt(msgbyte,0)!=1)
 			    			cameraStatus(Net.byteArrayToInt(msgbyte,8),Net.byteArrayToInt(msgbyte,12),Net.byteArrayToInt(msgbyte,16),Net.byteArrayToInt(msgbyte,4));
 					break;
 			    default:
 				    break;
 		       }
 			super.handleMessage(msg);
 		 }		
 		};
        // The handler is registered before the list is filled and the objects are started.
        net.setHandler(handler);
		BarButtonAddCamera();
		BarButtonSet();
		// ListTableInit must come first: it creates mylist, which ListTableUpdate fills.
		ListTableInit();
		ListTableUpdate();
		BarButtonGroup0(0);
		BarButtonGroup1(1);

		// The polling thread starts last, once mylist and the adapter exist.
		new Thread(this).start();
	} 

	// Synchronized with the poll loop in run, which reads the rows from another thread.
	private synchronized void ListTableUpdate(){
    	// Rebuilds every row from CameraMgr. Each camera reuses the Net object found by its cid,
    	// or gets a new one built from CameraMgr's CObjGet. Rows start with the status "..." until
    	// cameraStatus fills them. cam_alarm is "ALARM" only when alarms are enabled and the read
    	// count differs from the alarm count.
    	ListView listView = (ListView) findViewById(R.id.listView1); 
    	int   count = camMgr.CameraNumber();
    	// Empties the existing list in place rather than replacing it, so the listeners and the
    	// polling thread keep seeing the same list.
    	mylist.removeAll(mylist);
		for( int idx = 0; idx < count; idx++) {
            String cid = camMgr.CameraCid(idx);
            String name = camMgr.CameraName(idx);
            String pwd = camMgr.CameraPwd(idx);
            boolean objexist=false; 
            // A result of 0 means Net holds no object for this cid yet.
            int obj  = net.CObjGet(cid);
            if( obj != 0 )
            	objexist = true;
            if( !objexist )
                obj = net.CObjNew(camMgr.CObjGet(idx));

            HashMap<String, Object> map = new HashMap<String, Object>(); 
            map.put("cam_name",name); 
            map.put("cam_cid",cid); 
            map.put("id",idx); 
            map.put("cam_sel", 0 );
            if( Net.alarmEnable() == 1 ){
            	if(  camMgr.CameraAlarmReadCnt(idx) != camMgr.CameraAlarmCnt(idx) ){
            		map.put("cam_alarm", "ALARM" );
            	}else{
            		map.put("cam_alarm", "" );
            	}
            }else{
        		map.put("cam_alarm", "" );
        	}

    		map.put("camera_states", "...");
            map.put("cam_pwd",pwd); 				
            map.put("cam_obj", obj);
            mylist.add(map); 		
            // Only newly created objects are started, so objects reused from an earlier rebuild
            // are not started again.
            if( objexist == false ){
        	    net.CObjRuning(obj);
            }
        	net.CObjUpdateSts(obj);
        	net.CObjUpdateSts(obj);
		}

		// A new adapter on each rebuild, so mAdapter is replaced on every onResume.
		mAdapter = new MyBaseAdapter(this,mylist,
		R.layout.camera_list_item,  
		new String[] { "cam_name" ,"camera_states"},  
		new int[] { R.id.camera_name,R.id.camera_states }); 

		listView.setAdapter(mAdapter);		
    }

	/**
	 * Creates the row list and wires tap (open one camera) and long press (edit, delete, sync
	 * menu).
	 */
	private void ListTableInit(){
		mylist = new ArrayList<HashMap<String, Object>>();

		ListView listView = (ListView) findViewById(R.id.listView1); 
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String,Object> map = mylist.get(position);
				int obj =  (Integer) map.get("cam_obj");
	        	// VideoView opens only when CObjCmd(obj, 1) returns 1; the extras use the suffix-0
	        	// keys of a one-member group.
	        	if( net.CObjCmd(obj, 1 ) == 1  ){
	                Intent intent =  new Intent(camera_list.this,VideoView.class); 
	                intent.putExtra("cam_idx0", position);
                    intent.putExtra("cam_name0", map.get("cam_name").toString());
                    intent.putExtra("cam_obj0",  obj);
	                intent.putExtra("obj_num", 1);
	                startActivity(intent);
	        	}
			} 
		});
		// long press opens the edit / delete / sync dialog
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			// Row values are captured when the press happens; the menu's buttons use these copies
			// and idx.
			public boolean onItemLongClick(AdapterView<?> ada,View view, final int index,long longIndex){
				HashMap<String,Object> map = mylist.get(index);
				final String name = map.get("cam_name").toString();
				final String strcid = map.get("cam_cid").toString();
				final String strpwd = map.get("cam_pwd").toString();
				final int cam_obj =  (Integer) map.get("cam_obj");
				final int idx=index;
				View vi = LayoutInflater.from(camera_list.this).inflate(R.layout.camera_list_dlg,null);
				AlertDialog.Builder multiDia = new AlertDialog.Builder(camera_list.this);
				multiDia.setView(vi);
				multiDia.setTitle(name);
				dialog = multiDia.show(); 
				Button btedit = (Button)vi.findViewById(R.id.buttonedit);
				btedit.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
						// The object is read again from the row at idx when edit is pressed.
						HashMap<String,Object> map = mylist.get(idx);
						int obj =  (Integer) map.get("cam_obj");
						Intent intent =  new Intent(camera_list.this,camera_add.class); 
		                intent.putExtra("editmode", 1);
		                intent.putExtra("cam_name", name);
	                    intent.putExtra("cam_cid", strcid);
	                    intent.putExtra("cam_pwd",strpwd);
	                    intent.putExtra("cam_obj", obj);
	                    // Edit mode 1 also passes the object and the list position so camera_add
	                    // can address this camera.
	                    intent.putExtra("cam_idx", idx);
	                    startActivity(intent);
	                    dialog.dismiss();
						}
					});
				Button btdel = (Button)vi.findViewById(R.id.buttondel);		
				btdel.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
						Dialog Deldialog=
								new AlertDialog.Builder(camera_list.this)
								.setIcon(R.drawable.app_icon)
								.setMessage(getApplication().getResources().getString(R.string.str_ui_delete)+"?")
								.setPositiveButton(R.string.str_ui_yes, new DialogInterface.OnClickListener() {   
									public void onClick(DialogInterface dialog, int which) {
										// CameraMgr, the Net object and the row are removed under
										// the activity lock, so the polling loop never sees a
										// camera count that disagrees with mylist.
										synchronized (camera_list.this) {
											camMgr.CameraDelete(idx);
											net.CObjFree(cam_obj);
											mylist.remove(idx);
										}
										mAdapter.notifyDataSetChanged();
										// Positions after idx shift down by one, so group letters
										// could now name other cameras; both groups and labels are
										// cleared.
										vGroup[0].reset();
										vGroup[1].reset();
										TextView tv = (TextView)findViewById(R.id.textView40);
										tv.setText(" ");
										tv = (TextView)findViewById(R.id.textView41);
										tv.setText(" ");
										// The listener's own dialog parameter hides the field, so
										// the long-press menu is dismissed through message 0x88.
										Message message = new Message();
										message.what = 0x88;
										handler.sendMessage(message);	
									}
									})
								.setNegativeButton( R.string.str_ui_no, new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog, int which) { 
										Message message = new Message(); 
										message.what = 0x88;
										handler.sendMessage(message);
									}
									})
								.create();
								Deldialog.show();
						};  
						});
						Button btsync = (Button)vi.findViewById(R.id.buttonsync);
						btsync.setOnClickListener(new View.OnClickListener() { 
					   // 同步时间
					    public void onClick(View v) {
					    	// Sends CObjSyncTimes with argument 0 for this row's object.
					    	net.CObjSyncTimes(cam_obj,0);
					    	dialog.dismiss();
					    	}
						});
						Button btexit = (Button)vi.findViewById(R.id.buttonexit);
						btexit.setOnClickListener(new View.OnClickListener() { 
					    public void onClick(View v) { 
						dialog.dismiss();
					    }
						});
				return true;
				}
			});
	} 

	@Override 
	protected void onStart(){
        super.onStart();
	}
	
	/**
	 * Rebuilding here makes cameras added or edited in camera_add appear; existing objects are
	 * reused by cid.
	 */
	protected void onResume(){ 
		 super.onResume(); 
		 ListTableUpdate();		 
	} 
	 
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	 // The first back press shows a toast; a second within 2000 ms finishes the activity. Either
	 // way the key is consumed.
	 if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){ 
	        if ((System.currentTimeMillis() - exitTime) > 2000) { 
	            Toast.makeText(getApplicationContext(), getString(R.string.str_ui_rpress_exit), Toast.LENGTH_SHORT).show(); 
	            exitTime = System.currentTimeMillis(); 
	        } else { 	 
	            finish();
	        } 
	        return true; 
	    } 
	    return super.onKeyDown(keyCode, event); 
	} 
	 
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	}	

	@Override 
	protected void onDestroy(){	 
		super.onDestroy(); 
        // Stops the polling loop, which exits after its current 250 ms sleep.
        threadRun = false;
        // Frees the object of each row, using CameraMgr's count as the number of rows, then shuts
        // Net down and ends the process.
        int cnt = camMgr.CameraNumber(); 
        for( int i = 0; i < cnt; i++ ){
        	HashMap<String, Object> map = mylist.get(i);
        	int obj = (Integer) map.get("cam_obj");
    	    net.CObjFree(obj);
        }
        net.exit();
	    Log.i("cameralist","destroy....");
	    try { 
	    	Thread.sleep(100); 
	    } catch (InterruptedException e) { 
	    	e.printStackTrace(); 
	    } 
	    System.exit(0);
	} 

	/**
	 * Wakes every 250 ms. When alarms are enabled, only every fifth wake checks the counters. A
	 * lock keeps each camera index valid in both camMgr and mylist during the check.
	 */
	public  void  run(){
		int  tick = 0;
	    threadRun = true;
	    while(threadRun){
	    	try {
				Thread.sleep(250); 
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	// poll alarm counters about every 1.25 s
	    	if( Net.alarmEnable() == 1 ){
	    		// Ticks 1 to 4 skip; tick 5 resets to 0 and checks, so 5 x 250 ms = 1.25 s.
	    		if( ++tick <= 4 )
	    			continue;
	    		tick = 0;

	    		boolean change=false;
	    		synchronized (this) {
		    		int cnt = camMgr.CameraNumber();
		    		for( int i = 0; i < cnt; i++ ){
		    			if(  camMgr.CameraAlarmCnt(i) != camMgr.CameraAlarmReadCnt(i) ){
		    				// Sets ALARM only; the next ListTableUpdate rebuild is what resets it.
		    				mylist.get(i).put("cam_alarm", "ALARM" );
		    				change = true;
		    			}
		    		}
	    		}
	    		// Rows are refreshed through handler message 1, because the adapter must be
	    		// notified on the UI thread.
	    		if( change ){
					Message message = new Message();
	 				message.what = 1;
					handler.sendMessage(message);	
	    		}
	    	}
 	    }	                      
	}
	
	/*显示on/offline状态*/
	  private void cameraStatus(int linksts,int hoststs,int logindate,int obj){
		  // Finds the row whose cam_obj equals obj; with no match nothing changes. Text is chosen
		  // by linksts: 0, 1, 3 and 5 have fixed strings (1 splits on logindate above 240); other
		  // values below 6 leave strmsg null and the row unchanged.
		  HashMap<String, Object> itmap=null;
		  int sobj,cnt=camMgr.CameraNumber();
		  String strmsg=null;
		  int i=0;
		  for( i = 0; i < cnt; i++ ){
			  itmap = mylist.get(i);
			  sobj=(Integer)itmap.get("cam_obj");
			  if ( sobj == obj ) 
				  break;
		    }
		  if( i != cnt){
			  switch(linksts){
				  case 0:
				  	strmsg=getString(R.string.str_ui_nolink);
				  break;
				  case 1:
				  	if(logindate>240)
				  		strmsg=getString(R.string.str_ui_nolink_offline);
				  	else
				  		strmsg=getString(R.string.str_ui_nolink_linking);
				  break;
				  case 3:
				  strmsg=getString(R.string.str_ui_online_linking);
				  break;
				  case 5:
				  strmsg=getString(R.string.str_ui_online_idf);
				  break;
				  default:
				  break;
			  }
			  // For linksts 6 or more, host bits decide in order: 0x100 set gives busy; else 0x200
			  // clear gives nocard; else 0x400 clear gives press_sync_times; else 0x1000 clear
			  // gives card_err; else video_enable. For example, hoststs 0x200 yields
			  // press_sync_times.
			  if( linksts >= 6 ){
				      if((hoststs&0x100) == 0x100)
				    	  strmsg=getString(R.string.str_ui_online_busy);
				      else if((hoststs&0x200) != 0x200)
				    	  strmsg=getString(R.string.str_ui_online_nocard);
				      else if((hoststs&0x400) != 0x400)
				    	  strmsg=getString(R.string.str_ui_online_press_sync_times);
				      else if((hoststs&0x1000) != 0x1000)
				    	  strmsg=getString(R.string.str_ui_online_card_err);
	                  else  
	                	  strmsg=getString(R.string.str_ui_online_video_enable);
			  }
		    if( strmsg != null){
        	  itmap.put("camera_states",strmsg);
        	  mAdapter.notifyDataSetChanged(); 
		    }
		  }
	  }
}
