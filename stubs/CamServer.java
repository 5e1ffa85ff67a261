/*
 * CamServer: a STAND-IN. The real cameras and their server cannot be had, so this one program plays
 * the camera server and the cameras on this machine (listens on 127.0.0.1 only), for the NetCamera app.
 *
 * Run:  java stubs/CamServer.java [--port P] [--setup-port Q] CID:PASSWORD:NAME ...
 *       P/Q default 32100/32101, 0 = any free port. First stdout line: "PORT <p> SETUP <q>", then short
 *       log lines (login <CID> ok|refused|offline, talk <CID> <total bytes>, alarm <CID> <t>, ...).
 * Stdin: a line "motion <CID>" raises an alarm (the current epoch second) if that camera's detection is on.
 *
 * Wire protocol (server port, TCP). Every message either way is one UTF-8 text line ending in "\n",
 * optionally followed by exactly the number of raw bytes that the line names.
 * Client -> server (one connection per camera object):
 *   LOGIN <cid> <password>      password = rest of the line, compared with trailing spaces trimmed
 *   SYNC <epochSeconds>         sets the camera clock; host bit 0x400 on
 *   VIDEO <mode> <fps> <small>  start stream: mode 0 320x240, 1/2 640x352, small=1 forces 320x240;
 *                               fps index 0..5 -> (fps+1)*5 frames per second
 *   STOP                        stop stream
 *   ADJ <dx> <dy>               pan: shifts the drawn picture by (dx,dy) px (adds up)
 *   CLOUD <t>                   card playback from epoch second t; -1 back to live
 *   MOTION <0|1>                motion detection off/on
 *   ALARMLIST                   -> ALARMS <t1> <t2> ... (epoch seconds, oldest first)
 *   TALK <n>                    then n bytes of 16-bit PCM, 8000 Hz mono (counted in the log)
 * Server -> client:
 *   STATUS <link> <hostbits>    decimal; link 1 offline/unknown CID, 5 password refused, 6 online. Sent after
 *                               LOGIN and when host bits change: 0x200 card, 0x1000 recording, 0x400 synced.
 *   MEDIA <n>                   then n bytes: one media packet
 *   ALARMS ...                  reply to ALARMLIST
 * Alarm-count connection (same port, no LOGIN): ALARMCOUNT <cid> <password> -> COUNT <n> (-1 unknown/wrong).
 * Media packet, little-endian ints: [0] type 1 video (JPEG) / 2 audio (16-bit PCM mono 8000 Hz),
 *   [4] payload length n, [8] frame time (epoch s), [12] card record count, [16] card start, [20] card end,
 *   [24] milliseconds within [8], then the n payload bytes. Here: card span [now-3600, now], count 1;
 *   audio is a 440 Hz tone in 800-byte packets (50 ms).
 *
 * Setup port: "GET\n" -> the 768-byte settings block (at first the first camera's); "SET\n" + 768 bytes ->
 * stored, no reply; the camera named by its cid (else the first camera, taking that cid) takes its password.
 * Settings block: 0 magic "NCSB"; 4 cid[32]; 36 pwd[32]; 68 ssid[64]; 132 key[64]; 196 encry (1 byte, 0..6);
 *   197 keyFromat (1); 198 keyIdx (1); 199 dhcp (1: 0 DHCP / 1 static); 200 ip[16]; 216 mask[16];
 *   232 gateway[16]; 248 dns[16]; 264 srvURL[128]; rest 0. Strings ASCII, NUL-padded, at most size-1 chars.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import javax.imageio.ImageIO;

public class CamServer {
    static { System.setProperty("java.awt.headless", "true"); }
    static final int BLOCK = 768;
    static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /** One stand-in camera and its state (guarded by itself). */
    static class Cam {
        volatile String cid;
        final String name;
        String pwd;
        boolean synced, motion;
        int panX, panY;
        long talk;
        final List<Long> alarms = new ArrayList<>();
        final Set<Conn> conns = new HashSet<>(); // connections logged in to it
        Cam(String cid, String pwd, String name) { this.cid = cid; this.pwd = pwd; this.name = name; }
        synchronized int hostBits() { return 0x200 | 0x1000 | (synced ? 0x400 : 0); }
        synchronized boolean pwdOk(String p) { return pwd.stripTrailing().equals(p.stripTrailing()); }
    }

    static final List<Cam> cams = new ArrayList<>();
    static byte[] block; // the setup block; cams and block are guarded by cams

    static Cam find(String cid) {
        synchronized (cams) { for (Cam c : cams) if (c.cid.equalsIgnoreCase(cid)) return c; }
        return null;
    }

    static synchronized void log(String s) { System.out.println(s); System.out.flush(); }

    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    public static void main(String[] args) throws IOException {
        int port = 32100, setupPort = 32101;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--setup-port") && i + 1 < args.length) setupPort = Integer.parseInt(args[++i]);
            else {
                String[] p = args[i].split(":", 3);
                if (p.length < 3 || p[0].isEmpty()) { System.err.println("bad camera argument: " + args[i]); System.exit(2); }
                cams.add(new Cam(p[0], p[1], p[2]));
            }
        }
        if (cams.isEmpty()) { System.err.println("usage: [--port P] [--setup-port Q] CID:PASSWORD:NAME ..."); System.exit(2); }
        ImageIO.setUseCache(false); // JPEGs are made in memory
        block = makeBlock(cams.get(0));
        ServerSocket srv = listen(port), setup = listen(setupPort);
        log("PORT " + srv.getLocalPort() + " SETUP " + setup.getLocalPort());
        daemon(CamServer::readStdin); // stdin may close: the server runs on until killed
        new Thread(() -> acceptLoop(setup, true)).start();
        acceptLoop(srv, false);
    }

    static ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true); // the tests start and stop it often
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        return s;
    }

    static void acceptLoop(ServerSocket ss, boolean setup) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                daemon(setup ? () -> serveSetup(s) : new Conn(s));
            } catch (IOException e) { /* that connection failed: go on */ }
        }
    }

    /** One "\n"-ended line (a trailing "\r" dropped, bytes past 8 KB dropped); null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch = in.read();
        if (ch < 0) return null;
        for (; ch >= 0 && ch != '\n'; ch = in.read()) if (b.size() < 8192) b.write(ch);
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static void readStdin() {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String l; (l = r.readLine()) != null; ) {
                String[] a = l.trim().split("\\s+");
                if (a.length == 2 && a[0].equals("motion")) motion(a[1]);
            }
        } catch (IOException e) { /* stdin gone */ }
    }

    static void motion(String cid) {
        Cam c = find(cid);
        if (c == null) { log("motion " + cid + " unknown camera"); return; }
        long t = System.currentTimeMillis() / 1000;
        boolean on;
        synchronized (c) { if (on = c.motion) c.alarms.add(t); }
        log(on ? "alarm " + c.cid + " " + t : "motion " + c.cid + " ignored (detection off)");
    }

    // ---- setup port: the settings block of the camera reached on its own Wi-Fi ----
    static void put(byte[] b, int off, int size, String s) {
        byte[] v = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, b, off, Math.min(v.length, size - 1));
    }

    static String str(byte[] b, int off, int size) {
        int n = 0;
        while (n < size && b[off + n] != 0) n++;
        return new String(b, off, n, StandardCharsets.US_ASCII);
    }

    static byte[] makeBlock(Cam c) {
        byte[] b = new byte[BLOCK];
        put(b, 0, 5, "NCSB"); put(b, 4, 32, c.cid); put(b, 36, 32, c.pwd);
        put(b, 68, 64, "NetCamera_AP"); put(b, 132, 64, "12345678");
        b[196] = 6; b[197] = 1; b[198] = 0; b[199] = 0; // encry, keyFromat, keyIdx, dhcp
        put(b, 200, 16, "192.168.1.88"); put(b, 216, 16, "255.255.255.0"); // text only, never connected to
        put(b, 232, 16, "192.168.1.1"); put(b, 248, 16, "192.168.1.1"); put(b, 264, 128, "");
        return b;
    }

    static void serveSetup(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            for (String l; (l = readLine(in)) != null; ) {
                byte[] b;
                if (l.trim().equals("GET")) {
                    synchronized (cams) { b = block.clone(); }
                    s.getOutputStream().write(b);
                    log("setup GET " + str(b, 4, 32));
                } else if (l.trim().equals("SET") && (b = in.readNBytes(BLOCK)).length == BLOCK) storeBlock(b);
            }
        } catch (IOException e) { /* connection gone */ }
    }

    static void storeBlock(byte[] b) {
        if (!str(b, 0, 4).equals("NCSB")) { log("setup SET ignored (no NCSB magic)"); return; }
        String cid = str(b, 4, 32), pwd = str(b, 36, 32);
        Cam c;
        synchronized (cams) {
            block = b;
            c = cid.isEmpty() ? null : find(cid);
            if (c == null) { c = cams.get(0); if (!cid.isEmpty()) c.cid = cid; }
            synchronized (c) { c.pwd = pwd; }
        }
        log("setup SET " + c.cid + " ssid " + str(b, 68, 64) + " encry " + b[196] + " dhcp " + b[199]);
    }

    // ---- server port: one connection per camera object, one thread each, plus one for its stream ----
    static class Conn implements Runnable {
        final Socket sock;
        final InputStream in;
        final OutputStream out;
        volatile Cam cam;      // the logged-in camera, or null
        volatile int gen;      // a stream runs while its number is current: bumping it stops the stream
        volatile long[] cloud; // {t, millis when set} during card playback, null when live

        Conn(Socket s) throws IOException {
            sock = s;
            in = new BufferedInputStream(s.getInputStream());
            out = new BufferedOutputStream(s.getOutputStream());
        }

        public void run() {
            try {
                for (String l; (l = readLine(in)) != null; ) {
                    try { handle(l); } catch (RuntimeException e) { /* malformed line: ignored */ }
                }
            } catch (IOException e) { /* connection gone */ }
            Cam c = cam;
            logout();
            close();
            if (c != null) log("close " + c.cid);
        }

        boolean send(String line, byte[] data) {
            synchronized (out) {
                try {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    if (data != null) out.write(data);
                    out.flush();
                    return true;
                } catch (IOException e) { close(); return false; }
            }
        }

        void close() { gen++; try { sock.close(); } catch (IOException e) { } }

        void logout() {
            gen++;
            Cam c = cam;
            cam = null;
            if (c != null) synchronized (c) { c.conns.remove(this); }
        }

        /** "<cid> <rest>" -> {cid, rest} (rest "" when missing). */
        static String[] cidAndRest(String s) {
            int sp = s.indexOf(' ');
            return sp < 0 ? new String[] {s, ""} : new String[] {s.substring(0, sp), s.substring(sp + 1)};
        }

        void handle(String line) throws IOException {
            if (line.startsWith("LOGIN ")) { login(cidAndRest(line.substring(6))); return; }
            if (line.startsWith("ALARMCOUNT ")) {
                String[] p = cidAndRest(line.substring(11));
                Cam c = find(p[0]);
                int n = -1;
                if (c != null && c.pwdOk(p[1])) synchronized (c) { n = c.alarms.size(); }
                send("COUNT " + n, null);
                return;
            }
            String[] a = line.trim().split("\\s+");
            Cam c = cam;
            if (a[0].equals("TALK")) {
                long n = Long.parseLong(a[1]);
                if (n < 0) return;
                in.skipNBytes(n); // the PCM itself is only counted
                if (c == null) return;
                long total;
                synchronized (c) { total = c.talk += n; }
                log("talk " + c.cid + " " + total);
                return;
            }
            if (c == null) return; // everything else needs a login
            switch (a[0]) {
                case "SYNC": {
                    long t = Long.parseLong(a[1]);
                    List<Conn> to;
                    synchronized (c) { c.synced = true; to = new ArrayList<>(c.conns); }
                    log("sync " + c.cid + " " + t); // the stand-in's cameras keep this machine's clock
                    for (Conn k : to) k.send("STATUS 6 " + c.hostBits(), null);
                    break;
                }
                case "VIDEO": {
                    int mode = Integer.parseInt(a[1]), fps = Math.max(0, Math.min(5, Integer.parseInt(a[2])));
                    boolean big = Integer.parseInt(a[3]) != 1 && (mode == 1 || mode == 2);
                    int w = big ? 640 : 320, h = big ? 352 : 240, rate = (fps + 1) * 5, my = ++gen;
                    log("video " + c.cid + " " + w + "x" + h + " " + rate + "fps");
                    daemon(() -> stream(my, c, w, h, rate));
                    break;
                }
                case "STOP": gen++; log("stop " + c.cid); break;
                case "ADJ": {
                    int dx = Integer.parseInt(a[1]), dy = Integer.parseInt(a[2]);
                    synchronized (c) { c.panX += dx; c.panY += dy; }
                    log("adj " + c.cid + " " + dx + " " + dy);
                    break;
                }
                case "CLOUD": {
                    long t = Long.parseLong(a[1]);
                    cloud = t < 0 ? null : new long[] {t, System.currentTimeMillis()};
                    log("cloud " + c.cid + " " + t);
                    break;
                }
                case "MOTION": {
                    boolean on = Integer.parseInt(a[1]) != 0;
                    synchronized (c) { c.motion = on; }
                    log("motion " + c.cid + (on ? " on" : " off"));
                    break;
                }
                case "ALARMLIST": {
                    StringBuilder sb = new StringBuilder("ALARMS");
                    synchronized (c) { for (long t : c.alarms) sb.append(' ').append(t); }
                    send(sb.toString(), null);
                    break;
                }
                default: break; // unknown command: ignored
            }
        }

        void login(String[] p) {
            logout();
            Cam c = find(p[0]);
            if (c == null) { send("STATUS 1 0", null); log("login " + p[0] + " offline"); return; }
            if (!c.pwdOk(p[1])) { send("STATUS 5 0", null); log("login " + p[0] + " refused"); return; }
            synchronized (c) { c.conns.add(this); }
            cam = c;
            send("STATUS 6 " + c.hostBits(), null);
            log("login " + c.cid + " ok");
        }

        /** Frame time in ms: live = now; after CLOUD t it runs on from t. */
        long frameMillis() {
            long[] cl = cloud;
            long now = System.currentTimeMillis();
            return cl == null ? now : cl[0] * 1000 + (now - cl[1]);
        }

        boolean packet(int type, byte[] payload, long ms) {
            long now = System.currentTimeMillis() / 1000;
            ByteBuffer b = ByteBuffer.allocate(28 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(type).putInt(payload.length).putInt((int) (ms / 1000)).putInt(1)
                    .putInt((int) (now - 3600)).putInt((int) now).putInt((int) (ms % 1000)).put(payload);
            return send("MEDIA " + b.capacity(), b.array());
        }

        /** Frames at rate per second and an 800-byte tone packet every 50 ms, until gen moves on. */
        void stream(int my, Cam c, int w, int h, int rate) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Color bg = Color.getHSBColor(((c.name.hashCode() * 0x9E3779B1) >>> 24) / 256f, 0.55f, 0.7f);
            long start = System.nanoTime(), vPeriod = 1_000_000_000L / rate, aPeriod = 50_000_000L;
            long frames = 0, audio = 0, sample = 0;
            while (gen == my) {
                long now = System.nanoTime() - start, nextV = frames * vPeriod, nextA = audio * aPeriod;
                boolean ok = true;
                if (now >= nextV && nextV <= nextA) {
                    long ms = frameMillis();
                    try { ok = packet(1, jpeg(img, c, bg, ms, cloud != null), ms); } catch (RuntimeException e) { return; }
                    frames = Math.max(frames + 1, (now - 500_000_000L) / vPeriod); // far behind: skip frames
                } else if (now >= nextA) {
                    byte[] pcm = new byte[800];
                    for (int i = 0; i < 800; i += 2, sample++) { // 16-bit little-endian samples
                        short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
                        pcm[i] = (byte) v;
                        pcm[i + 1] = (byte) (v >> 8);
                    }
                    ok = packet(2, pcm, frameMillis());
                    audio = Math.max(audio + 1, (now - 500_000_000L) / aPeriod);
                } else {
                    LockSupport.parkNanos(Math.min(nextV, nextA) - now);
                }
                if (!ok) return;
            }
        }
    }

    // ---- the picture: name and frame time on a coloured, gridded background, shifted by the pan ----
    static byte[] jpeg(BufferedImage img, Cam c, Color bg, long ms, boolean card) {
        int w = img.getWidth(), h = img.getHeight(), px, py;
        synchronized (c) { px = Math.floorMod(c.panX, w); py = Math.floorMod(c.panY, h); }
        String time = HMS.format(Instant.ofEpochMilli(ms)), tag = (card ? "CARD " : "LIVE ") + w + "x" + h;
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int ox : new int[] {px - w, px}) // drawn four times, so the shifted picture wraps round
            for (int oy : new int[] {py - h, py}) {
                Graphics2D t = (Graphics2D) g.create(ox, oy, w, h);
                t.setColor(bg);
                t.fillRect(0, 0, w, h);
                t.setColor(bg.darker());
                for (int x = 0; x < w; x += w / 8) t.drawLine(x, 0, x, h);
                for (int y = 0; y < h; y += h / 8) t.drawLine(0, y, w, y);
                t.setColor(Color.WHITE);
                centred(t, c.name, h / 6, w, h * 2 / 5);
                centred(t, time, h / 4, w, h * 3 / 4);
                t.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, h / 16));
                t.drawString(tag, h / 24, h / 12);
                t.dispose();
            }
        g.dispose();
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", o);
            return o.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Draws s centred at baseline y, in bold at size (smaller if it would not fit the width). */
    static void centred(Graphics2D g, String s, int size, int w, int y) {
        FontMetrics m;
        do { g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size--)); m = g.getFontMetrics(); }
        while (m.stringWidth(s) > w * 9 / 10 && size > 6);
        g.drawString(s, (w - m.stringWidth(s)) / 2, y);
    }
}
