/*
 * Lists files of one type from CFile's filePath directory, with a checkbox per row, a select-all
 * box and a delete button. onCreate reads the file_type extra to choose the extension and title
 * and wires the listeners; onResume and a confirmed delete both rebuild the adapter through
 * updateFileList, so the list follows what is on disk. Clicking a row opens a video in VideoPlay
 * or hands a photo to an external image viewer.
 */
package www.glinkwin.com.netcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListView extends Activity implements AdapterView.OnItemClickListener {
    private String FilePath;
    private CFile cfile;
    private CheckBox ckb_selall;
    /**
     * Starts at 0, so the first back press always falls outside the 2000 ms window and only shows
     * the toast.
     */
    private long exitTime;
    private FFmpeg ff;
    private String file_ext;
    private ListView listView;
    private MyAdapter mylist;
    private Net net;
    private int scaleMode;
    private final int FILE_AVI = 0;
    private final int FILE_PHOTO = 1;
    private int filetype = 0;
    private String avi_ext = "AVI";
    private String bmp_ext = "BMP";

    protected void onStop() {
        super.onStop();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        Intent i = getIntent();
        this.net = Net.getInstance();
        this.cfile = CFile.getInstance();
        TextView txttile = (TextView) findViewById(R.id.listtitle);
        // Any value other than FILE_AVI, not only FILE_PHOTO, selects JPEG files and the photo
        // title.
        this.filetype = i.getIntExtra("file_type", FILE_AVI);
        if (this.filetype == FILE_AVI) {
            Log.i("filelist", "avi file");
            this.file_ext = this.avi_ext;
            txttile.setText(getString(R.string.str_ui_video));
        } else {
            Log.i("filelist", "bmp file");
            this.file_ext = "JPEG";
            txttile.setText(getString(R.string.str_ui_photo));
        }
        this.ckb_selall = (CheckBox) findViewById(R.id.ck_selall);
        this.listView = (ListView) findViewById(R.id.fileListView);
        this.listView.setOnItemClickListener(this);
        Log.i("play", "onCreate");
        findViewById(R.id.imageButtonDelete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog appears only when the list has rows; mylist is set by onResume, which
                // runs before the user can click.
                if (FileListView.this.mylist.getCount() > 0) {
                    new AlertDialog.Builder(FileListView.this).setIcon(R.drawable.app_icon).setMessage(FileListView.this.getApplication().getResources().getString(R.string.str_ui_delete) + "?").setPositiveButton(R.string.str_ui_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("filelist", "delete");
                            for (int ii = 0; ii < FileListView.this.mylist.getCount(); ii++) {
                                if (FileListView.this.mylist.getChecked(ii)) {
                                    // The path is filePath with the listed name appended directly,
                                    // the same form onItemClick uses to open a file.
                                    File fsrc = new File(FileListView.this.cfile.filePath + FileListView.this.mylist.getItem(ii).toString());
                                    // A missing entry, a directory or a failed delete is skipped
                                    // silently; only a success is logged.
                                    if (fsrc.isFile() && fsrc.exists() && fsrc.delete()) {
                                        Log.i("filelist", "delete ok");
                                    }
                                }
                            }
                            // Unchecking fires the select-all listener, which clears every row on
                            // the old adapter before updateFileList replaces it with one whose
                            // rows all start unchecked.
                            if (FileListView.this.ckb_selall.isChecked()) {
                                FileListView.this.ckb_selall.setChecked(false);
                            }
                            FileListView.this.updateFileList();
                        }
                    }).setNegativeButton(R.string.str_ui_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            }
        });
        this.ckb_selall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes every row's state first, then notifyDataSetChanged redraws the rows so
                // their checkboxes match.
                for (int ii = 0; ii < FileListView.this.mylist.getCount(); ii++) {
                    FileListView.this.mylist.setChecked(ii, isChecked);
                }
                FileListView.this.mylist.notifyDataSetChanged();
            }
        });
    }

    protected void onResume() {
        Log.i("filelist", "onResume");
        super.onResume();
        updateFileList();
    }

    private void updateFileList() {
        // The old adapter holds the list from the previous getData, so clear empties that list
        // before the new adapter replaces it.
        if (this.mylist != null && !this.mylist.isEmpty()) {
            this.mylist.clear();
        }
        // The new adapter starts with all rows unchecked, so checks are lost on each resume or
        // delete.
        this.mylist = new MyAdapter(this, R.layout.file_list_item, getData());
        this.listView.setAdapter(this.mylist);
    }

    private List<String> getData() {
        List<String> data = new ArrayList<>();
        // CFile.getFileList receives the list to fill along with the directory and the extension
        // chosen in onCreate.
        this.cfile.getFileList(data, this.cfile.filePath, this.file_ext);
        return data;
    }

    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        Log.i("item click:", this.mylist.getItem(position).toString());
        if (this.mylist.getItem(position).toString() != " ") {
            if (this.filetype == FILE_AVI) {
                Intent i = new Intent(this, VideoPlay.class);
                // VideoPlay receives PLAY_MODE, the full file path and camid "0".
                i.putExtra("VideoMode", "PLAY_MODE");
                i.putExtra("FileName", this.cfile.filePath + this.mylist.getItem(position).toString());
                i.putExtra("camid", "0");
                setResult(RESULT_CANCELED, i);
                startActivity(i);
            } else {
                File file = new File(this.cfile.filePath + this.mylist.getItem(position).toString());
                if (file != null && file.isFile()) {
                    Intent imgintent = new Intent();
                    imgintent.setAction(Intent.ACTION_VIEW);
                    imgintent.setDataAndType(Uri.fromFile(file), "image/*");
                    startActivity(imgintent);
                }
            }
        }
    }

    /**
     * A press of the back key is handled here. The first press shows a toast and opens a 2000 ms
     * window; a second press within it finishes and ends the process.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        if (System.currentTimeMillis() - this.exitTime > 2000) {
            Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f", Toast.LENGTH_SHORT).show();
            this.exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
        return true;
    }
}
