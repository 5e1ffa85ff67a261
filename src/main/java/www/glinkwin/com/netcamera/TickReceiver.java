/*
 * Polls every stored camera's alarm counter when the periodic alarm broadcast fires. For each
 * camera with alarms enabled, it fetches the device's current count and notifies the user when
 * that count differs from the stored one. If no camera has alarms enabled, it cancels the
 * repeating broadcast.
 */
package www.glinkwin.com.netcamera;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TickReceiver extends BroadcastReceiver {
    /**
     * Static fields live across broadcasts within the same process, so the socket opened on one
     * tick is reused on later ticks.
     */
    private static CameraMgr camMgr = null;
    private static int camidx = 0;
    private static int cnt = 0;
    private static int curcnt = 0;
    private static int sock = -1;
    private static int needalarm = 1;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (Net.alarmEnable() == 1) {
            camMgr = CameraMgr.getInstance(context);
            int camNum = camMgr.CameraNumber();
            needalarm = 0;
            camidx = 0;
            while (camidx < camNum) {
                cnt = camMgr.CameraAlarmCnt(camidx);
                // A count of -1 ends the scan at once, which also skips the cancel step below.
                if (cnt != -1) {
                    if (camMgr.CameraAlarmEn(camidx) == 1) {
                        needalarm = 1;
                        // The alarm socket is opened lazily, once per process, and is retried on
                        // the next camera if opening fails.
                        if (sock == -1) {
                            sock = Net.AlarmOpen();
                        }
                        if (sock > -1) {
                            curcnt = Net.AlarmGet(sock, camMgr.CameraCid(camidx), camMgr.CameraPwd(camidx));
                            // For example, a stored count of 3 and a fetched count of 5 stores 5
                            // and posts one notification. An equal count, or a failed fetch (-1),
                            // changes nothing.
                            if (curcnt != -1 && cnt != curcnt) {
                                camMgr.CameraAlarmCntStore(camidx, curcnt);
                                ShowNotification.addAppNotify(context);
                            }
                        }
                    }
                    camidx++;
                } else {
                    return;
                }
            }
            // no camera has alarms enabled: stop the periodic alarm broadcast
            if (needalarm == 0) {
                Intent i = new Intent("MT_ALARM");
                i.setAction("MT_ALARM");
                // AlarmManager.cancel only matches a PendingIntent equal to the scheduled one, so
                // the action and request code 0 must match those used when scheduling.
                PendingIntent appbroadcast = PendingIntent.getBroadcast(context, 0, i, 0);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(appbroadcast);
            }
        }
    }
}
