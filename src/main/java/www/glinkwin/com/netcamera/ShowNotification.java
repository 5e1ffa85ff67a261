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
        int i = R.drawable.app_icon;
        String str = "警告";
        nm = (NotificationManager) context.getSystemService("notification");
        Notification notification = new Notification();
        notification.icon = i;
        notification.tickerText = str;
        // 1 is DEFAULT_SOUND, so the alert plays the default sound only.
        notification.defaults = 1;
        notification.audioStreamType = -1;
        Notification notification2 = notification;
        // 16 is FLAG_AUTO_CANCEL, so tapping the notification dismisses it.
        notification2.flags = 16 | notification2.flags;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, load.class));
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        intent.setFlags(268435456);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 1073741824);
        notification.setLatestEventInfo(context, "警告！", "摄像头移动侦测报警", contentIntent);
        // The fixed id 0 makes each alarm replace the previous notification.
        nm.notify(0, notification);
    }
}
