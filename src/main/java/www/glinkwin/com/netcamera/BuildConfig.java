package www.glinkwin.com.netcamera;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
