/*
 * Shows camera rows held as HashMaps with keys cam_name, camera_states, cam_alarm and cam_sel.
 * Each getView call inflates a new row, shows the name and state, shows the alarm icon only when
 * cam_alarm equals "ALARM", and labels the row with a letter from its position. One selection is
 * tracked through static selidx and tvoldsel, shared by all instances, so it outlives an adapter
 * rebuild. Constructing one also calls CameraMgr.getInstance with the given context.
 */
package www.glinkwin.com.netcamera;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyBaseAdapter extends BaseAdapter {
    /**
     * The label view last highlighted, so a click on another row can reset its colour.
     */
    private static TextView tvoldsel = null;
    /**
     * Index of the last clicked row; starts at 0.
     */
    public static int selidx = 0;
    Context context;
    private CameraMgr camMgr;
    private ArrayList<HashMap<String, Object>> mAppList;

    public MyBaseAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
        this.mAppList = data;
        this.context = context;
        this.camMgr = CameraMgr.getInstance(context);
    }

    public int getCount() {
        return this.mAppList.size();
    }

    public Object getItem(int position) {
        return this.mAppList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.camera_list_item, null);
        ((TextView) itemView.findViewById(R.id.camera_name)).setText((String) this.mAppList.get(position).get("cam_name"));
        ((TextView) itemView.findViewById(R.id.camera_states)).setText((String) this.mAppList.get(position).get("camera_states"));
        ImageView imgAlarm = (ImageView) itemView.findViewById(R.id.imgedit);
        // Each map needs cam_alarm and cam_sel set, or the toString call and the Integer unboxing
        // below throw.
        if (this.mAppList.get(position).get("cam_alarm").toString().equals("ALARM")) {
            imgAlarm.setVisibility(View.VISIBLE);
        } else {
            imgAlarm.setVisibility(View.GONE);
        }
        final TextView tvsel = (TextView) itemView.findViewById(R.id.textView40);
        // Position 0 gives 65, 'A'; position 2 gives 67, 'C'.
        tvsel.setText(String.format("%C", (char) (position + 65)));
        // The unselected label colour, the same value restored when a row is deselected.
        tvsel.setTextColor(1442840575);
        final HashMap<String, Object> map = this.mAppList.get(position);
        // A redrawn row keeps its highlight while cam_sel marks it selected.
        if ((Integer) map.get("cam_sel") == 1) {
            tvsel.setTextColor(Color.WHITE);
            tvoldsel = tvsel;
        }
        ((ImageView) itemView.findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicking a different row clears the previous row's cam_sel, if that row is still
                // in the list, and resets its label colour. Clicking the same row toggles it.
                if (MyBaseAdapter.selidx != position && MyBaseAdapter.selidx < MyBaseAdapter.this.mAppList.size()) {
                    MyBaseAdapter.this.mAppList.get(MyBaseAdapter.selidx).put("cam_sel", 0);
                    if (MyBaseAdapter.tvoldsel != null) {
                        MyBaseAdapter.tvoldsel.setTextColor(1442840575);
                    }
                }
                // Toggles this row's cam_sel and its label between white and the unselected
                // colour.
                if ((Integer) map.get("cam_sel") == 0) {
                    map.put("cam_sel", 1);
                    tvsel.setTextColor(Color.WHITE);
                } else {
                    map.put("cam_sel", 0);
                    tvsel.setTextColor(1442840575);
                }
                // The clicked row becomes selidx and tvoldsel whether it was just turned on or
                // off.
                MyBaseAdapter.selidx = position;
                MyBaseAdapter.tvoldsel = tvsel;
            }
        });
        return itemView;
    }
}
