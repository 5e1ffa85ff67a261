/*
 * Form that adds a camera or edits one, chosen by the "editmode" extra. GetParam reads the extras,
 * then onCreate fills the fields and wires the buttons. Save pads the password, then either adds
 * through CameraMgr or edits the entry at cam_idx and passes the new id and password to Net for
 * cam_obj. The QR button starts CaptureActivity; a matching result is cut to 16 characters and
 * written into the id field through mhandler, and field text saved in onPause comes back in
 * onRestart.
 */
package www.glinkwin.com.netcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class camera_add extends Activity {

	private EditText edt_name;
	private EditText edt_sn;
	private EditText edt_pwd;
	private Button btn_save;
	private Button btn_sanqr;
	private Button btn_back;
	private String txtcamera_name = "camera";
	private String txtcamera_ID = "";
	private String txtcamera_pwd = "";
	private CameraMgr camMgr;
	private Net net;

	private int CAM_ADD = 0;
	private int CAM_EDIT = 1;
	/**
	 * Without an "editmode" extra the form adds a new camera.
	 */
	private int Edit_Mode = CAM_ADD;

	/**
	 * Must run before the fields are filled, since edit mode copies cam_name, cam_cid and cam_pwd
	 * into them.
	 */
	private void GetParam() {
		camMgr = CameraMgr.getInstance(this);
		net = Net.getInstance();
		Intent intent = this.getIntent();
		Edit_Mode = intent.getIntExtra("editmode", CAM_ADD);
		cam_name = intent.getStringExtra("cam_name");
		cam_cid = intent.getStringExtra("cam_cid");
		cam_pwd = intent.getStringExtra("cam_pwd");
		cam_obj = intent.getIntExtra("cam_obj", 0);
		cam_idx = intent.getIntExtra("cam_idx", 0);
	}

	private int cam_idx;
	private String cam_name;
	private int cam_obj;

	private String cam_cid;
	private String cam_pwd;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_add);
		// 从Intent获取数据
		GetParam();
		btn_sanqr = (Button) findViewById(R.id.btn_scanQR);
		btn_back = (Button) findViewById(R.id.btnback);
		btn_save = (Button) findViewById(R.id.save);
		edt_name = (EditText) findViewById(R.id.edtName);
		edt_sn = (EditText) findViewById(R.id.edtsn);
		edt_pwd = (EditText) findViewById(R.id.edtpwd);
		// 设置 edt_sn 只允许输入大写字母和数字，最多16位
		edt_sn.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(16),
				 DigitsKeyListener.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ")});


		
		if (Edit_Mode == CAM_ADD) {
			edt_name.setText(txtcamera_name);
		}
		if (Edit_Mode == CAM_EDIT) {
			edt_name.setText(cam_name);
			edt_sn.setText(cam_cid);
			edt_pwd.setText(cam_pwd);
		}
		// 返回按钮
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mhandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					edt_sn.setText(StrQR);
					break;
				}
			}
		};

		// 保存摄像机，添加或编辑
		btn_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = edt_name.getText().toString();

				String strcid = edt_sn.getText().toString();
				String pwd = edt_pwd.getText().toString();

				// 密码不足8位时用空格补足
				if (pwd.length() < 8) {
					pwd += "        ";
					pwd = pwd.substring(0, 8);
				}

				if (Edit_Mode == CAM_ADD) {

					camMgr.CameraAdd(name, strcid, pwd);
				} else if (Edit_Mode == CAM_EDIT) {

					camMgr.CameraEdit(cam_idx, name, strcid, pwd);
					net.CObjModify(cam_obj, strcid, pwd);
				}
				finish();
			}
		});

		// 跳转到二维码扫描页面
		btn_sanqr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(camera_add.this,
						CaptureActivity.class);
				startActivityForResult(intent, 0x55);

			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the scan request returning result code 0xaa carries a code.
		if (requestCode == 0x55 && resultCode == 0xaa) {
			Bundle bundle = data.getExtras();
			StrQR = bundle.getString("QRCODE");
			// Cut to the 16 characters the id field allows.
			if (StrQR.length() > 16) {
				StrQR = StrQR.substring(0, 16);
			}
			Message message = new Message();
			message.what = 1;
			mhandler.sendMessage(message);
		}
	}

	private String StrQR;
	private Handler mhandler;

	@Override
	protected void onPause() {
		// Keeps the typed text so onRestart can write it back when the activity becomes visible
		// again.
		txtcamera_name = edt_name.getText().toString();
		txtcamera_ID = edt_sn.getText().toString();
		txtcamera_pwd = edt_pwd.getText().toString();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		edt_name.setText(txtcamera_name);
		edt_sn.setText(txtcamera_ID);
		edt_pwd.setText(txtcamera_pwd);
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
