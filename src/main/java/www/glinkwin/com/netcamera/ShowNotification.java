/*
 * Posts a single sound-only alert notification whenever a caller reports a camera motion-detection
 * alarm. Tapping the notification launches the load activity in a new task.
 */
package www.glinkwin.com.netcamera;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ShowNotification {
    private static int cnt = 0;

    public static void addAppNotify(Context context) {
        NotificationManager nm;
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.app_icon;
        notification.tickerText = "警告";
        // The alert plays the default sound only.
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        // Tapping the notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL | notification.flags;
        Intent intent = new Intent();
        // The intent needs FLAG_ACTIVITY_NEW_TASK because the context may be a receiver rather
        // than an activity.
        intent.setComponent(new ComponentName(context, load.class));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(context, "警告！", "摄像头移动侦测报警", contentIntent);
        // The fixed id 0 makes each new alert replace the previous one instead of stacking.
        nm.notify(0, notification);
    }
}
