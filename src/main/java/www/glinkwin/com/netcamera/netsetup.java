/*
 * Reads a network camera's stored settings over TCP, shows them for editing, and writes the edited
 * Wi-Fi and IP settings back to the camera. A fetch starts a worker thread that fills the shared
 * 768-byte param buffer through Net.getInfoOfCam and then sets connect_timeout to 1. The
 * activity's polling thread (run) sees that flag and posts message 85, or posts 102 at its 30th
 * poll. The handler runs on the UI thread: it closes the socket and dismisses the progress dialog,
 * and on success it decodes param into net.camInfo, fills the form and sets netConnectOK. After
 * that the save button serializes the form back into param and sends it, waiting on the UI thread
 * up to four seconds for the reply.
 */
package www.glinkwin.com.netcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class netsetup extends Activity implements Runnable {

    private Spinner spinerpsk;

    private EditText edt_cid;
    private EditText edt_pwd;

    private EditText edt_wifiid;
    private EditText edt_wifipwd;

    private EditText edt_netip;
    private EditText edt_netmask;
    private EditText edt_netgateway;
    private EditText edt_netdns;

    private CheckBox chkdhcp;

    private Button btnconnect;
    private Button btn_save;

    private WIFI wifi;

    /**
     * Counts 100 ms polls since the latest fetch began; reaching 30 makes run post message 102.
     */
    private int tick;

    private Net net;

    private Handler handler;
    /**
     * Volatile so the polling thread sees the change onDestroy makes on the UI thread.
     */
    private volatile boolean threadRun = false;


    private String txtwifi_id = "";
    private String txtwifi_pwd = "";

    private int connectok = 0;

    /**
     * True while a fetch is pending; run only reports while it is set, and the handler clears it
     * on either outcome.
     */
    private boolean getcaminfo = false;

    /**
     * The native fetch writes the camera's settings here and byteArrayToClassMember decodes them;
     * classMemberToByteArray fills it again before setInfoToCam sends it.
     */
    byte[] param = new byte[768];
    /**
     * getcamSetInfo primes this with -1 so the handler can tell a fetch that returned nothing
     * usable; saveCamSet primes it with 0.
     */
    int connect_ret = -1;
    int connect_sock = -1;
    /**
     * Set to 1 by a worker thread once getInfoOfCam returns; both the polling thread and
     * saveCamSet's wait loop watch it.
     */
    int connect_timeout = 0;
    private ProgressDialog progressDialog;
    private PopupWindow PopSettingWindow;
    private boolean ssidListPoped = false;

    /**
     * False until a fetch decodes; decides whether the save button retries the fetch or saves.
     */
    private boolean netConnectOK = false;

    static {
        // Loads the native netcamera library when the class is first initialized.
        System.loadLibrary("netcamera");
    }

    
    @SuppressLint("NewApi")
	private List<String> getData(){        
		// Starts a scan, then copies only the first wifiListCnt names from the array setSSIDList
		// returns, so the list length follows that count rather than the array length.
		wifi.startScan();
        String[] ssid = wifi.setSSIDList();
        
        List<String> data = new ArrayList<String>();
        for(int i = 0; i < wifi.wifiListCnt; i++)
        	data.add(ssid[i]);
        	
        
        return data;
    }
	
    /**
     * Builds a fresh full-screen popup of scanned networks on each press of the search button;
     * PopSettingWindow always refers to the latest one.
     */
    private void initsettingwindow() {
		View Setting_view = getLayoutInflater().inflate(R.layout.ssid_list, null, false);
		ListView l = (ListView)  Setting_view.findViewById(R.id.ssidList);


		l.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getData()));
		
		l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long _id) {
				// preselect the encryption type of the chosen network when it is known
				if(wifi.wifiListKeyType[position] < 10)
					spinerpsk.setSelection(wifi.wifiListKeyType[position]);
				// The row is a simple_list_item_1 TextView, so its text is the chosen SSID.
				edt_wifiid.setText(((TextView) view).getText().toString());				
				
				PopSettingWindow.dismiss();
			}

		});

		PopSettingWindow = new PopupWindow(Setting_view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		PopSettingWindow.setBackgroundDrawable(dw);
		// A touch on the popup's background closes it; returning false leaves the event
		// unconsumed.
		Setting_view.setOnTouchListener(new View.OnTouchListener() {      
			public boolean onTouch(View v, MotionEvent event) {      
				if(PopSettingWindow != null && PopSettingWindow.isShowing())     
					PopSettingWindow.dismiss();     
				return false;      
			}      
		});     
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.netsetup);
		
		wifi = WIFI.getInstance();
		wifi.init(netsetup.this,null);           // 检查wifi网络.

		net = Net.getInstance();

		final Button searchButton = (Button) findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int[] location = new int[2];
				searchButton.getLocationOnScreen(location);

				initsettingwindow();
				// Places the popup 40 pixels below the top edge of the search button on screen.
				PopSettingWindow.showAtLocation(netsetup.this.findViewById(R.id.searchButton).getRootView(), Gravity.TOP, 0, location[1] + 40);
			}
		});
		
		edt_cid = (EditText)findViewById(R.id.edit_cid);
		edt_pwd = (EditText)findViewById(R.id.edit_pwd);
		btnconnect = (Button)findViewById(R.id.btn_connect);
		btn_save = (Button)findViewById(R.id.save);

		edt_wifiid = (EditText)findViewById(R.id.edtwifiid);
		spinerpsk = (Spinner)findViewById(R.id.spinnerpsk);
		edt_wifipwd = (EditText)findViewById(R.id.edtwifipwd);

		edt_netip = (EditText)findViewById(R.id.edtnetip);
		edt_netgateway = (EditText)findViewById(R.id.edtnetgateway);
		edt_netdns = (EditText)findViewById(R.id.edtnetdns);
		edt_netmask = (EditText)findViewById(R.id.edtnetmask);

		chkdhcp = (CheckBox)findViewById(R.id.checkBoxdhcp);

		spinerpsk.setPrompt("设置加密方式：");
        spinerpsk.setOnItemSelectedListener(new SpinnerSelectedListener());

		// Camera ID stays read-only; the Wi-Fi fields stay disabled until a fetch succeeds.
		edt_cid.setEnabled(false);

		btn_save.setEnabled(true);
		btn_save.setText(R.string.str_ui_link);

		edt_wifiid.setEnabled(false);
		spinerpsk.setEnabled(false);
		edt_wifipwd.setEnabled(false);
		
		final RelativeLayout rlbar = (RelativeLayout)findViewById(R.id.dhcpBar);

		chkdhcp.setChecked(true);
		rlbar.setVisibility(View.INVISIBLE);
		chkdhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   

            @Override  
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {  
                if (isChecked)
                {
                	rlbar.setVisibility(View.INVISIBLE);
                	
                }
                else
                {
                	rlbar.setVisibility(View.VISIBLE);
                }
            }  
        });  

		btnconnect.setOnClickListener(new Button.OnClickListener() {
    		@Override
    		public void onClick(View v) {

    			finish();
    		}
		});

		btn_save.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v)
    		{
    			// Before a successful fetch the button starts a new fetch; after one it saves,
    			// refusing passwords shorter than 8 characters.
    			if(netConnectOK){
    				if (edt_pwd.getText().length() < 8) {
    					Toast.makeText(getApplicationContext(), getString(R.string.str_length) + 8, Toast.LENGTH_LONG).show();
    					edt_pwd.requestFocus();
    				}
    				else
    					setcamSetInfo();
    			}else{
    				getcamSetInfo();
    				showWaitProgressDlg();
    			}
    		}
		});

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch(msg.what)
				{
				// Fetch reported by the poll thread: the socket is closed and the dialog dismissed
				// whether or not decoding works.
				case 85:{
					getcaminfo = false;
					progressDialog.dismiss();
					net.CloseTcpSocket(connect_sock);
					// Any value other than the primed -1 means getInfoOfCam returned something to
					// decode.
					if(connect_ret != -1)
					{
		                // Integer.parseInt throws NumberFormatException on non-numeric encry or
		                // dhcp; the catch then leaves the form partly filled and netConnectOK
		                // false.
		                try {
		                	if(net.camInfo.byteArrayToClassMember(param)){
		                		btn_save.setEnabled(true);
		                		edt_cid.setText(net.camInfo.cid);
		                		edt_pwd.setText(net.camInfo.pwd);
		                		edt_wifiid.setText(net.camInfo.ssid);
		                		spinerpsk.setSelection(Integer.parseInt(net.camInfo.encry));
								edt_wifipwd.setText(net.camInfo.key);
								RelativeLayout rlbar=(RelativeLayout)findViewById(R.id.dhcpBar);
								
								// dhcp "1" means the DHCP box is unchecked, matching
								// setcamSetInfo, which writes "1" in that case.
								if(Integer.parseInt(net.camInfo.dhcp) == 1)
								{
									chkdhcp.setChecked(false);
				            		rlbar.setVisibility(View.VISIBLE);
				            		Log.i("netsetup", "dhcp == 0");
				            	}
				            	else
				            	{
				            		chkdhcp.setChecked(true);
				            		rlbar.setVisibility(View.INVISIBLE);
				            		Log.i("netsetup", "dhcp == 1");
				            	}
								
				            	btn_save.setEnabled(true);
				            	btn_save.setText(R.string.str_ui_save);
				            	edt_wifiid.setEnabled(true);
				        		spinerpsk.setEnabled(true);
				        		edt_wifipwd.setEnabled(true);
				        		searchButton.setEnabled(true);
				        		chkdhcp.setEnabled(true);
				            	
				            	netConnectOK = true;
				            	
				            	edt_netip.setText(net.camInfo.ip);
				        		edt_netmask.setText(net.camInfo.mask);
				        		edt_netgateway.setText(net.camInfo.gateway);
				        		edt_netdns.setText(net.camInfo.dns);
				        		
		                	}
		                }catch (Exception e)
		                {
		                	e.printStackTrace();
		                }
						
					}
				}break;
				// Timeout posted by run after 30 polls: only cleanup, and the form stays as it
				// was.
				case 102:{
					getcaminfo = false;
					net.CloseTcpSocket(connect_sock);
					progressDialog.dismiss();
				}break;

				}
			}
		};

		// Started before the fetch below so that fetch gets its 85 or 102 message.
		new Thread(this).start();

		getcamSetInfo();
		showWaitProgressDlg();
	}

	/**
	 * Copies the form into net.camInfo, serializes it into param, sends it and reports the outcome
	 * in a dialog; returns true only when saveCamSet returns 1.
	 */
	private boolean setcamSetInfo() {
		boolean ret = false;

		if(chkdhcp.isChecked())
			net.camInfo.dhcp = "0";
		else net.camInfo.dhcp = "1";
		net.camInfo.ssid = edt_wifiid.getText().toString();
		net.camInfo.keyFromat = "1";
		net.camInfo.keyIdx = "0";
		net.camInfo.key = edt_wifipwd.getText().toString();		
		net.camInfo.cid = edt_cid.getText().toString();
		String pwd = edt_pwd.getText().toString();
		// Pads a short password with spaces to exactly 8 characters, e.g. "abc" becomes "abc" plus
		// five spaces; longer ones pass unchanged.
		if(pwd.length() < 8){
			pwd = pwd + "         ";
			net.camInfo.pwd = pwd.substring(0, 8);
		}
		else
			net.camInfo.pwd = pwd;
		net.camInfo.ip = edt_netip.getText().toString();
		net.camInfo.mask = edt_netmask.getText().toString();
		net.camInfo.gateway = edt_netgateway.getText().toString();
		net.camInfo.dns = edt_netdns.getText().toString();
		// Positions 1 and 2 are chosen by key length, not by the user's pick: a 13-character key
		// gives 2 and a 5-character key gives 1. Other positions are kept, and the spinner is
		// updated to match.
		byte select = (byte)spinerpsk.getSelectedItemPosition();
		if(select == 1 || select == 2){
			if(net.camInfo.key.length() > 10){
				select = 2;
			}
			else{
				select = 1;
			}
			spinerpsk.setSelection(select);
		}
		// Stored as a decimal string, the form the handler parses back with Integer.parseInt.
		net.camInfo.encry = select + "";
		Log.i("select:", net.camInfo.encry);

		net.camInfo.srvURL = "www.camserver.example";
		
		AlertDialog.Builder normalDlg = new AlertDialog.Builder(this);
		normalDlg.setTitle("");  
		if(!net.camInfo.classMemberToByteArray(param))
		{
			normalDlg.setMessage(getString(R.string.str_ui_input_err));
			ret = false;
		}

		else
		{
			if(saveCamSet() == 1)
			{
				normalDlg.setMessage(getString(R.string.str_ui_camera_set_ok));
				ret = true;
			}

			else
			{
				normalDlg.setMessage(getString(R.string.str_ui_camera_set_err));
				ret = false;
			}
			// Runs whenever serialization succeeded, even if the save failed; the name uses cid
			// from index 10 on, so a cid shorter than 10 characters throws here.
			CameraMgr mgr = CameraMgr.getInstance(netsetup.this);
			mgr.CameraAdd("Camera_" + net.camInfo.cid.substring(10), net.camInfo.cid, net.camInfo.pwd);
		}

		normalDlg.setPositiveButton(getString(R.string.str_ui_ok),   
		    new DialogInterface.OnClickListener() {   
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {   
		        }   
		    });  
		  
		normalDlg.create().show(); 
		
		return ret;
	}

	/**
	 * Sends param, then blocks the calling thread, checking every 10 ms for a worker's
	 * getInfoOfCam reply; returns the last connect_ret, or 0 if no socket could be made.
	 */
	private int saveCamSet() {
		int ret = 0;
		connect_timeout = 0;
		connect_ret = 0;

		connect_sock = net.CreateTcpSocket();
		if(connect_sock >= 0){
			connect_ret = net.setInfoToCam(connect_sock, param);
			new Thread(){
				public void run() {
					connect_ret = net.getInfoOfCam(connect_sock, param);
					connect_timeout = 1;
			    };
			}.start();
			// wait up to 4 seconds for the camera to answer
			int timeout = 1000 * 4;
			// 4000 drops by 10 per pass and reaches exactly 0 after 400 passes (about 4 seconds),
			// so the != 0 test ends the loop.
			do {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				timeout -= 10;
			} while(timeout != 0 && connect_timeout != 1);
			net.CloseTcpSocket(connect_sock);
			// Holds whichever result was written last: getInfoOfCam's if the worker finished,
			// otherwise setInfoToCam's.
			ret = connect_ret;
		}
		return ret;
	}
	
	/**
	 * Resets the shared flags and starts a fetch on a worker thread; returns at once, leaving the
	 * result to run and the handler.
	 */
	private void getcamSetInfo() {
		connect_timeout = 0;
		connect_ret = -1;

		getcaminfo = true;
		tick = 0;
		connect_sock = net.CreateTcpSocket();
		// If no socket is made, no worker starts and connect_timeout stays 0, so run posts 102
		// after 30 polls, about 3 seconds.
		if(connect_sock >= 0){
			new Thread(){
				public void run() {
					connect_ret = net.getInfoOfCam(connect_sock, param);
					connect_timeout = 1;
			    };
			}.start();
		}
	}
	
    @Override
    public void onDestroy() {
        threadRun = false;
        super.onDestroy();
    }

	/**
	 * Polls every 100 ms and never touches views itself; results reach the UI through the handler.
	 * It keeps running while the screen is stopped, so a fetch retried on return is still reported,
	 * and stops when onDestroy clears threadRun.
	 */
	@Override
	public void run() {
		threadRun = true;
        while (threadRun) {
            try {
                Thread.sleep(100L);
                if(getcaminfo){
                	tick++;
                	// tick advances only while a fetch is pending, and the equality test posts 102
                	// once, at the 30th poll.
                	if(tick == 30){
    					Message msg = new Message();
    	 				msg.what = 102;
    	 				handler.sendMessage(msg);
                	}
                	// Checked after the timeout test, so a reply that lands on the 30th poll posts
                	// both 102 and 85.
                	if(connect_timeout == 1)
                	{
	 					Message msg = new Message();
		 				msg.what = 85;
		 				handler.sendMessage(msg);
                	}
                	
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}
	/**
	 * Creates a new dialog on each call and replaces the field, so the handler dismisses the most
	 * recent one.
	 */
	private void showWaitProgressDlg() {
		progressDialog = new ProgressDialog(netsetup.this);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.str_ui_net_link));
		progressDialog.setIndeterminate(false);
		progressDialog.show();
	}
	
	/**
	 * The first encryption entry disables the Wi-Fi key field; any other entry enables it.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{    
	    public void onItemSelected(AdapterView<?> parent, View view, int position,    
	            long id) {    
	    	if(position == 0)
	    		edt_wifipwd.setEnabled(false);
	    	else edt_wifipwd.setEnabled(true);
	    }    
	    public void onNothingSelected(AdapterView<?> parent) {    
	    }    
	} 
}
