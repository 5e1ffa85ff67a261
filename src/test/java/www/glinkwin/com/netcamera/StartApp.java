package www.glinkwin.com.netcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the stand-in server with two cameras, then the app as Android runs it:
 * the launcher load, ipcamera_main, and the camera tab's activity from that tab's intent, which
 * a phone's TabHost starts and Robolectric's does not. Prints each row's name and status.
 * Not a test: run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (StandIn cameras = StandIn.start("NCAM000000000001:12345678:Garden", "NCAM000000000002:87654321:Garage")) {
            Application app = RuntimeEnvironment.getApplication();
            CameraMgr mgr = CameraMgr.getInstance(app);
            if (mgr.CameraNumber() == 0) {
                mgr.CameraAdd("Garden", "NCAM000000000001", "12345678");
                mgr.CameraAdd("Garage", "NCAM000000000002", "87654321");
            }
            load splash = Robolectric.buildActivity(load.class).setup().get();
            StandIn.await(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
            Intent next = shadowOf(splash).getNextStartedActivity();
            ipcamera_main main = Robolectric.buildActivity(ipcamera_main.class, next).setup().get();
            Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
            camera_list list = Robolectric.buildActivity(camera_list.class, tab).setup().get();
            ListView rows = list.findViewById(R.id.listView1);
            Map<String, String> shown = new HashMap<>();
            StandIn.await(() -> {
                for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                    android.view.View row = rows.getAdapter().getView(i, null, rows);
                    String status = ((TextView) row.findViewById(R.id.camera_states)).getText().toString();
                    shown.put(((TextView) row.findViewById(R.id.camera_name)).getText().toString(), status);
                }
                return shown.size() == rows.getAdapter().getCount() && !shown.containsValue("...");
            }, 10000);
            shown.forEach((name, status) -> System.out.println(name + ": " + status));
        }
    }
}
