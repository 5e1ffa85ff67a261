package www.glinkwin.com.netcamera;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The camera connections: one TCP link per camera object to the camera server, plus the
 * alarm-count link and the setup link to a camera on its own Wi-Fi.
 * The wire protocol is written once, at the top of stubs/CamServer.java (the stand-in server).
 * Settings: system properties netcamera.server (default 127.0.0.1:32100) and netcamera.setup
 * (default 127.0.0.1:32101), read at each connect.
 * No network I/O runs on a caller's thread that may be the main thread: an object's I/O runs on
 * its own threads; the synchronous calls run theirs on a short-lived thread and wait for it.
 */
public class Net {
    private static final String TAG = "Net";
    private static final int CONNECT_MS = 3000, RETRY_MS = 3000, IO_MS = 5000;
    private static final int MEDIA_MAX = 200, ALARM_MAX = 256, BLOCK = 768;

    private static Net instance = null;
    private static final Map<Integer, CObj> objs = new ConcurrentHashMap<Integer, CObj>();
    private static final Map<Integer, Link> links = new ConcurrentHashMap<Integer, Link>();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final AtomicInteger msgKey = new AtomicInteger(0);
    private static volatile Handler handler = null;

    /** Filled by the reply to CObjGetAlarmList, oldest first: [i][0] time in s. */
    public static int alarmCnt = 0;
    public static int[][] alarmListIntArray = new int[ALARM_MAX][2];
    public static String[] alarmListStrArray = new String[ALARM_MAX];

    public CamInfo camInfo = new CamInfo();

    public static synchronized Net getInstance() {
        if (instance == null)
            instance = new Net();
        return instance;
    }

    /** Nothing to open here: every link connects on its own thread when used. */
    public int netInit(Context context) throws SocketException {
        return 1;
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    public static int alarmEnable() {
        return 1;
    }

    public static int byteArrayToInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    // ---- camera objects ----

    public int CObjNew(int entry) {
        CameraMgr mgr = CameraMgr.getHns();
        int n = mgr == null ? 0 : mgr.CameraNumber();
        for (int i = 0; i < n; i++) {
            if (mgr.CObjGet(i) == entry) {
                CObj o = new CObj(nextHandle.getAndIncrement(), mgr.CameraCid(i), mgr.CameraPwd(i));
                objs.put(o.handle, o);
                return o.handle;
            }
        }
        return 0;
    }

    public int CObjGet(String cid) {
        for (CObj o : objs.values())
            if (o.cid.equals(cid))
                return o.handle;
        return 0;
    }

    public int CObjRuning(int obj) {
        CObj o = objs.get(obj);
        if (o != null)
            o.start();
        return o == null ? 0 : 1;
    }

    public int CObjModify(int obj, String cid, String pwd) {
        CObj o = objs.get(obj);
        if (o == null)
            return 0;
        o.cid = cid == null ? "" : cid;
        o.pwd = pwd == null ? "" : pwd;
        o.relogin();
        return 1;
    }

    public int CObjFree(int obj) {
        CObj o = objs.remove(obj);
        if (o != null)
            o.free();
        return o == null ? 0 : 1;
    }

    public void exit() {
        for (Integer h : new ArrayList<Integer>(objs.keySet()))
            CObjFree(h);
        for (Integer h : new ArrayList<Integer>(links.keySet()))
            CloseTcpSocket(h);
    }

    public int CObjUpdateSts(int obj) {
        CObj o = objs.get(obj);
        if (o != null)
            o.report();
        return o == null ? 0 : 1;
    }

    /** 1 start video, 12 start small video (group view), 3 stop video, 10 stop recording. */
    public int CObjCmd(int obj, int cmd) {
        CObj o = objs.get(obj);
        if (o == null)
            return 0;
        if (cmd == 1 || cmd == 12) {
            int[] set = {0, 2, 0, 0, 0, 0}; // quality, fps, video_mode, rotate, mt, mtcnt
            CameraMgr mgr = CameraMgr.getHns();
            int n = mgr == null ? 0 : mgr.CameraNumber();
            for (int i = 0; i < n; i++) {
                if (o.cid.equals(mgr.CameraCid(i))) {
                    mgr.CameraGetVideoSet(i, set);
                    break;
                }
            }
            if (!o.online())
                return 0;
            o.clearMedia();
            o.videoOn = true;
            return o.send("VIDEO " + set[2] + " " + set[1] + " " + (cmd == 12 ? 1 : 0), null);
        } else if (cmd == 3) {
            o.videoOn = false;
            o.setRecord(null);
            o.clearMedia();
            return o.send("STOP", null);
        } else if (cmd == 10) {
            o.setRecord(null);
            return o.online() ? 1 : 0;
        }
        return 0;
    }

    /** Sets the camera clock to this device's time now (the argument is not used). */
    public int CObjSyncTimes(int obj, int unused) {
        return sendTo(obj, "SYNC " + System.currentTimeMillis() / 1000, null);
    }

    public int CObjAdjView(int obj, int dx, int dy) {
        return sendTo(obj, "ADJ " + dx + " " + dy, null);
    }

    public int CObjCloudView(int obj, int t) {
        return sendTo(obj, "CLOUD " + t, null);
    }

    public int CObjAlarmEnable(int obj, int en) {
        return sendTo(obj, "MOTION " + (en != 0 ? 1 : 0), null);
    }

    public int CObjGetAlarmList(int obj) {
        return sendTo(obj, "ALARMLIST", null);
    }

    public int CObjTalk(int obj, byte[] pcm, int len) {
        len = pcm == null ? 0 : Math.min(len, pcm.length);
        if (len <= 0)
            return 0;
        byte[] data = new byte[len];
        System.arraycopy(pcm, 0, data, 0, len);
        return sendTo(obj, "TALK " + len, data);
    }

    /** Appends each media packet (header + payload, as received) to path until command 10 or 3. */
    public int CObjRecord(int obj, String path) {
        CObj o = objs.get(obj);
        if (o == null)
            return 0;
        try {
            o.setRecord(new FileOutputStream(path, true));
            return 1;
        } catch (IOException e) {
            Log.e(TAG, "record " + path + ": " + e);
            return 0;
        }
    }

    /** Next queued media packet of the object, or null. Called from libffmpeg through JNI. */
    public static byte[] CObjMedia(int obj) {
        CObj o = objs.get(obj);
        if (o == null)
            return null;
        synchronized (o.media) {
            return o.media.poll();
        }
    }

    private static int sendTo(int obj, String line, byte[] data) {
        CObj o = objs.get(obj);
        return o == null ? 0 : o.send(line, data);
    }

    /** Posts a 20-byte report (type, obj, link, host bits, login value) to the handler. */
    private static void post(int... v) {
        Handler h = handler;
        if (h == null)
            return;
        byte[] b = new byte[20];
        for (int i = 0; i < 20; i++)
            b[i] = (byte) (v[i / 4] >> (8 * (i % 4)));
        int key = msgKey.incrementAndGet() & 0x7fffffff;
        Bundle data = new Bundle();
        data.putByteArray(String.format("%x", key), b);
        Message m = Message.obtain();
        m.what = 0x98;
        m.arg1 = key;
        m.setData(data);
        h.sendMessage(m);
    }

    private static void setAlarmList(String[] w) {
        int n = Math.min(w.length - 1, ALARM_MAX);
        int first = w.length - n; // the newest ones when there are too many
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        synchronized (Net.class) {
            for (int i = 0; i < n; i++) {
                int t = (int) Long.parseLong(w[first + i]);
                alarmListIntArray[i][0] = t;
                alarmListStrArray[i] = f.format(new Date(t * 1000L));
            }
            alarmCnt = n;
        }
    }

    /** One camera object: its thread connects, logs in and reads; its writer thread sends. */
    private static class CObj implements Runnable {
        final int handle;
        volatile String cid, pwd;
        volatile boolean freed, videoOn;
        volatile int gen; // moves on at each relogin (changed under this)
        volatile int link, host, login;
        volatile Socket sock;
        volatile OutputStream out;
        boolean started;
        final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "CObj-writer");
            t.setDaemon(true);
            return t;
        });
        final Object writeLock = new Object();
        FileOutputStream record; // guarded by media
        final ArrayDeque<byte[]> media = new ArrayDeque<byte[]>();

        CObj(int handle, String cid, String pwd) {
            this.handle = handle;
            this.cid = cid == null ? "" : cid;
            this.pwd = pwd == null ? "" : pwd;
        }

        synchronized void start() {
            if (started || freed)
                return;
            started = true;
            Thread t = new Thread(this, "CObj-" + handle);
            t.setDaemon(true);
            t.start();
        }

        boolean online() {
            return link == 6 && out != null;
        }

        /** Synchronized with setSts, so that reports reach the handler in the order of the changes. */
        synchronized void report() {
            post(0, handle, link, host, login);
        }

        synchronized void setSts(int l, int h, int lg) {
            if (l != link || h != host || lg != login) {
                link = l;
                host = h;
                login = lg;
                report();
            }
        }

        /** Hands one message to the writer thread; 1 when the camera is online. */
        int send(final String line, final byte[] data) {
            if (!online() || freed)
                return 0;
            try {
                writer.execute(() -> {
                    try {
                        write(line, data);
                    } catch (IOException e) {
                        close(sock); // the reader then connects again
                    }
                });
                return 1;
            } catch (RuntimeException e) { // writer already shut down
                return 0;
            }
        }

        void write(String line, byte[] data) throws IOException {
            synchronized (writeLock) {
                OutputStream o = out;
                if (o == null)
                    throw new IOException("not connected");
                o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                if (data != null)
                    o.write(data);
                o.flush();
            }
        }

        /** Drops the current link and connects again at once (new cid/pwd, or freed). */
        synchronized void relogin() {
            gen++;
            close(sock);
            notifyAll();
        }

        void free() {
            freed = true;
            videoOn = false;
            relogin();
            writer.shutdownNow();
            setRecord(null);
            clearMedia();
        }

        void clearMedia() {
            synchronized (media) {
                media.clear();
            }
        }

        void setRecord(FileOutputStream f) {
            synchronized (media) {
                close(record);
                record = f;
            }
        }

        public void run() {
            boolean quiet = false; // retrying after offline/refused: no "linking" report
            while (!freed) {
                int my = gen;
                boolean connected = false;
                Socket s = new Socket();
                try {
                    s.connect(address("netcamera.server", 32100), CONNECT_MS);
                    connected = true;
                    synchronized (this) {
                        if (gen != my)
                            throw new IOException("relogin");
                        sock = s;
                        out = s.getOutputStream();
                    }
                    if (!quiet && !freed)
                        setSts(3, 0, 0);
                    write("LOGIN " + cid + " " + pwd, null);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                    String line;
                    while (!freed && (line = readLine(in)) != null && onMessage(line, in))
                        ;
                } catch (IOException | RuntimeException e) {
                    // link lost, server unreachable or a malformed message
                }
                synchronized (this) {
                    out = null;
                    sock = null;
                }
                close(s);
                if (freed)
                    break;
                if (gen != my) {
                    quiet = false; // log in again at once; that connect reports 3
                } else {
                    quiet = connected && (link == 1 || link == 5);
                    if (!quiet)
                        setSts(0, 0, 0);
                }
                synchronized (this) {
                    try {
                        if (gen == my && !freed)
                            wait(RETRY_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        /** Handles one server message; false to drop the link and try again later. */
        boolean onMessage(String line, DataInputStream in) throws IOException {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("STATUS") && w.length >= 3) {
                int l = Integer.parseInt(w[1]);
                setSts(l, l == 6 ? Integer.decode(w[2]) : 0, l == 1 ? 255 : 0);
                return l != 1 && l != 5;
            } else if (w[0].equals("MEDIA") && w.length >= 2) {
                byte[] p = new byte[Integer.parseInt(w[1])];
                in.readFully(p);
                synchronized (media) {
                    try {
                        if (record != null)
                            record.write(p);
                    } catch (IOException e) {
                        Log.e(TAG, "record write: " + e);
                        setRecord(null);
                    }
                    if (videoOn) {
                        while (media.size() >= MEDIA_MAX)
                            media.poll();
                        media.add(p);
                    }
                }
            } else if (w[0].equals("ALARMS")) {
                setAlarmList(w);
            } else {
                Log.w(TAG, "unknown message: " + line);
            }
            return true;
        }
    }

    // ---- socket helpers ----

    private static InetSocketAddress address(String prop, int defPort) {
        String v = System.getProperty(prop, "127.0.0.1:" + defPort).trim();
        int c = v.lastIndexOf(':');
        if (c < 0)
            return new InetSocketAddress(v, defPort);
        return new InetSocketAddress(v.substring(0, c), Integer.parseInt(v.substring(c + 1)));
    }

    /** One text line without its "\n", or null at the end of the stream. */
    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0)
                return b.size() > 0 ? b.toString("UTF-8") : null;
            b.write(c);
        }
        return b.toString("UTF-8");
    }

    private static void close(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) { // closing anyway
        }
    }

    interface IoCall {
        int call() throws Exception;
    }

    /** Runs c on a short-lived thread and waits for it; -1 on failure or timeout. */
    private static int io(final IoCall c) {
        final int[] r = {-1};
        Thread t = new Thread(() -> {
            try {
                r[0] = c.call();
            } catch (Exception e) {
                r[0] = -1;
            }
        }, "Net-io");
        t.setDaemon(true);
        t.start();
        try {
            t.join(IO_MS + 1000);
        } catch (InterruptedException e) {
            return -1;
        }
        return t.isAlive() ? -1 : r[0];
    }

    /** A plain connection (alarm count or setup) known by a handle >= 0. */
    private static class Link {
        final String prop;
        final int defPort;
        volatile Socket sock;
        DataInputStream in;
        OutputStream out;

        Link(String prop, int defPort) {
            this.prop = prop;
            this.defPort = defPort;
        }

        synchronized void open() throws IOException {
            close(sock);
            Socket s = new Socket();
            try {
                s.connect(address(prop, defPort), CONNECT_MS);
                s.setSoTimeout(IO_MS);
            } catch (IOException e) {
                close(s);
                throw e;
            }
            sock = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = s.getOutputStream();
        }

        /** Sends line (and data), then reads n bytes into buf when buf is given. */
        synchronized void ask(String line, byte[] data, byte[] buf) throws IOException {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            if (data != null)
                out.write(data, 0, BLOCK);
            out.flush();
            if (buf != null)
                in.readFully(buf);
        }
    }

    private static int openLink(String prop, int defPort) {
        final Link l = new Link(prop, defPort);
        int ok = io(() -> {
            l.open();
            return 1;
        });
        if (ok != 1) {
            close(l.sock);
            return -1;
        }
        int h = nextHandle.getAndIncrement();
        links.put(h, l);
        return h;
    }

    // ---- alarm counts ----

    public static int AlarmOpen() {
        return openLink("netcamera.server", 32100);
    }

    /** The camera's alarm count, or -1; a broken link is opened again once. */
    public static int AlarmGet(int h, final String cid, final String pwd) {
        final Link l = links.get(h);
        if (l == null)
            return -1;
        return io(() -> {
            synchronized (l) {
                for (int attempt = 0; ; attempt++) {
                    try {
                        if (l.sock == null || l.sock.isClosed())
                            l.open();
                        l.ask("ALARMCOUNT " + cid + " " + pwd, null, null);
                        String[] w = readLine(l.in).trim().split("\\s+");
                        return w[0].equals("COUNT") ? Integer.parseInt(w[1]) : -1;
                    } catch (Exception e) {
                        close(l.sock);
                        if (attempt > 0)
                            return -1;
                    }
                }
            }
        });
    }

    // ---- setup on the camera's own Wi-Fi ----

    public int CreateTcpSocket() {
        return openLink("netcamera.setup", 32101);
    }

    public int CloseTcpSocket(int h) {
        Link l = links.remove(h);
        if (l != null)
            close(l.sock);
        return 0;
    }

    /** GET: fills param with the camera's 768-byte settings block; 1, or -1 on failure. */
    public int getInfoOfCam(int h, final byte[] param) {
        final Link l = links.get(h);
        if (l == null || param == null || param.length < BLOCK)
            return -1;
        return io(() -> {
            byte[] b = new byte[BLOCK];
            l.ask("GET", null, b);
            System.arraycopy(b, 0, param, 0, BLOCK);
            return 1;
        });
    }

    /** SET: sends the 768-byte block in param; 1, or -1 on failure. */
    public int setInfoToCam(int h, final byte[] param) {
        final Link l = links.get(h);
        if (l == null || param == null || param.length < BLOCK)
            return -1;
        return io(() -> {
            l.ask("SET", param, null);
            return 1;
        });
    }

    /** The settings block's fields as Strings (the 1-byte numbers in decimal). */
    public static class CamInfo {
        public String cid, pwd, ssid, key, encry, keyFromat, keyIdx, dhcp, ip, mask, gateway, dns, srvURL;
        // offset and size of each field in the order above; size 1 = a number 0..255
        private static final int[] OFF = {4, 36, 68, 132, 196, 197, 198, 199, 200, 216, 232, 248, 264};
        private static final int[] SIZE = {32, 32, 64, 64, 1, 1, 1, 1, 16, 16, 16, 16, 128};

        private static String str(byte[] b, int off, int size) {
            int n = 0;
            while (n < size && b[off + n] != 0)
                n++;
            return new String(b, off, n, StandardCharsets.US_ASCII);
        }

        /** False when b is no settings block (magic "NCSB"). */
        public boolean byteArrayToClassMember(byte[] b) {
            if (b == null || b.length < BLOCK || !"NCSB".equals(str(b, 0, 4)))
                return false;
            String[] v = new String[OFF.length];
            for (int i = 0; i < v.length; i++)
                v[i] = SIZE[i] == 1 ? "" + (b[OFF[i]] & 0xff) : str(b, OFF[i], SIZE[i]);
            cid = v[0]; pwd = v[1]; ssid = v[2]; key = v[3]; encry = v[4]; keyFromat = v[5]; keyIdx = v[6];
            dhcp = v[7]; ip = v[8]; mask = v[9]; gateway = v[10]; dns = v[11]; srvURL = v[12];
            return true;
        }

        /** Writes the fields into b; false (b unchanged) when a field does not fit. */
        public boolean classMemberToByteArray(byte[] b) {
            String[] v = {cid, pwd, ssid, key, encry, keyFromat, keyIdx, dhcp, ip, mask, gateway, dns, srvURL};
            if (b == null || b.length < BLOCK)
                return false;
            byte[] t = new byte[BLOCK];
            System.arraycopy("NCSB".getBytes(StandardCharsets.US_ASCII), 0, t, 0, 4);
            for (int i = 0; i < v.length; i++) {
                String f = v[i] == null ? "" : v[i];
                if (SIZE[i] == 1) {
                    try {
                        int n = Integer.parseInt(f.trim());
                        if (n < 0 || n > 255)
                            return false;
                        t[OFF[i]] = (byte) n;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } else {
                    if (f.length() > SIZE[i] - 1)
                        return false;
                    for (int k = 0; k < f.length(); k++) {
                        char c = f.charAt(k);
                        if (c == 0 || c > 127) // ASCII only
                            return false;
                        t[OFF[i] + k] = (byte) c;
                    }
                }
            }
            System.arraycopy(t, 0, b, 0, BLOCK);
            return true;
        }
    }
}
