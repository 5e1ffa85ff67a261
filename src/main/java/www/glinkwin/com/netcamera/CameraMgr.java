/*
 * Gives one shared CameraMgr whose native methods add, edit, delete and query cameras, their alarm
 * counts and video settings by list index. The first getInstance call creates it and passes
 * CameraInit the path of usercameraflist.db in the app's files directory.
 */
package www.glinkwin.com.netcamera;

import android.content.Context;

public class CameraMgr {
    private static CameraMgr singleton = null;

    private static native int CameraInit(String listFile);

    public native int CObjGet(int index);

    public native int CameraAdd(String name, String cid, String pwd);

    public native int CameraAlarmCnt(int index);

    public native int CameraAlarmCntStore(int index, int count);

    public native int CameraAlarmEn(int index);

    public native int CameraAlarmReadCnt(int index);

    public native int CameraAlarmReadCntStore(int index, int count);

    public native String CameraCid(int index);

    public native int CameraDelete(int index);

    public native int CameraEdit(int index, String name, String cid, String pwd);

    public native int CameraGetVideoSet(int index, int[] settings);

    public native String CameraName(int index);

    public native int CameraNumber();

    public native String CameraPwd(int index);

    public native int CameraSetVideoSet(int index, int[] settings);

    static {
        // Both libraries load when the class initializes, before any native method here can run.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("netcamera");
    }

    /**
     * Returns null until getInstance has run once; this method never creates the instance.
     */
    public static CameraMgr getHns() {
        return singleton;
    }

    public static CameraMgr getInstance(Context context) {
        if (singleton == null) {
            singleton = new CameraMgr();
            // Runs only on the first call, so the context passed to later calls is ignored.
            CameraInit(context.getFilesDir() + "/usercameraflist.db");
        }
        return singleton;
    }
}
