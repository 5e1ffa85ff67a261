/*
 * Backs a list of file names with a parallel array of checkbox states indexed by position. The
 * list constructor sizes the array to the list, getChecked and setChecked read and write it by
 * index, and getView shows each name with its stored state while a checkbox click writes the new
 * state back.
 */
package www.glinkwin.com.netcamera;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyAdapter extends BaseAdapter {
    Context context;
    Context mContext;
    ArrayList<HashMap> mData;
    LayoutInflater mInflater;
    private List<String> mAppList;
    private boolean[] checkBoxSts;

    public MyAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
        this.context = context;
    }

    public MyAdapter(Context context, int resource, List<String> appList) {
        this.mAppList = appList;
        this.context = context;
        // The array length is fixed here; clear() empties the list but leaves the array at its old
        // length.
        this.checkBoxSts = new boolean[getCount()];
        for (int i = 0; i < getCount(); i++) {
            this.checkBoxSts[i] = false;
        }
    }

    public void clear() {
        this.mAppList.clear();
    }

    public int getCount() {
        return this.mAppList.size();
    }

    public boolean getChecked(int pos) {
        // pos must be below the list size at construction, or an ArrayIndexOutOfBoundsException is
        // thrown.
        return this.checkBoxSts[pos];
    }

    public boolean setChecked(int pos, boolean checked) {
        this.checkBoxSts[pos] = checked;
        return checked;
    }

    public Object getItem(int position) {
        return this.mAppList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so a row's check state
        // comes only from checkBoxSts.
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.file_list_item, null);
        TextView tv = (TextView) itemView.findViewById(R.id.file_name);
        tv.setTextSize(18.0f);
        tv.setText(this.mAppList.get(position));
        final CheckBox bx = (CheckBox) itemView.findViewById(R.id.checkBoxFileList);
        bx.setChecked(this.checkBoxSts[position]);
        // The listener captures position, so the stored state follows the row index and not the
        // view.
        bx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (bx.isChecked()) {
                    Log.i("list", "checked");
                    MyAdapter.this.checkBoxSts[position] = true;
                    return;
                }
                Log.i("list", "unchecked");
                MyAdapter.this.checkBoxSts[position] = false;
            }
        });
        return itemView;
    }
}
