/*
 * Starts the camera server script as a child JVM, reads its first output line for two port numbers
 * and stores them in the netcamera.server and netcamera.setup system properties, then copies every
 * later output line into log from a daemon thread. Tests check log with logged, poll conditions
 * with await, can write motion lines to the server's standard input, and close the process when
 * done.
 */
package www.glinkwin.com.netcamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the stand-in camera server (stubs/CamServer.java) in its own process and points Net at it. */
final class StandIn implements AutoCloseable {
    /**
     * Synchronized because the reader thread appends while test threads read; iteration must hold
     * the lock or use a copy.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Process process;
    private final Writer input;

    private StandIn(Process process) {
        this.process = process;
        this.input = new OutputStreamWriter(process.getOutputStream());
    }

    /** Each camera is "CID:PASSWORD:NAME". */
    static StandIn start(String... cameras) throws IOException {
        List<String> cmd = new ArrayList<>();
        // The same java as the test runs the script as a source file; port 0 lets the server
        // choose free ports and report them back.
        Collections.addAll(cmd, System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "stubs/CamServer.java", "--port", "0", "--setup-port", "0");
        Collections.addAll(cmd, cameras);
        // Merging standard error into standard output sends error lines into log as well.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StandIn s = new StandIn(p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Blocks until the server prints; the line must start with "PORT ", and its second and
        // fourth words are the main and setup ports.
        String first = out.readLine();
        if (first == null || !first.startsWith("PORT ")) {
            p.destroy();
            throw new IOException("stand-in did not start: " + first);
        }
        String[] w = first.split(" ");
        // Set before start returns, so anything built afterwards connects to this server.
        System.setProperty("netcamera.server", "127.0.0.1:" + w[1]);
        System.setProperty("netcamera.setup", "127.0.0.1:" + w[3]);
        Thread t = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) s.log.add(line);
            } catch (IOException e) {
                // the process ended
            }
        });
        // A daemon thread, so a reader still blocked on output does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return s;
    }

    /** A motion event on that camera, as a line on the stand-in's standard input. */
    void motion(String cid) throws IOException {
        // Flushed right away, since the writer would otherwise hold the line in its buffer.
        input.write("motion " + cid + "\n");
        input.flush();
    }

    boolean logged(String part) {
        synchronized (log) {
            for (String line : log) if (line.contains(part)) return true;
        }
        return false;
    }

    /** Runs the main looper until cond holds; false after ms milliseconds. */
    static boolean await(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Idling the main looper before each check runs work posted to the UI thread; between
            // checks the loop sleeps 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws InterruptedException {
        // waitFor returns only once the process has ended, so close does not return while the
        // server still runs.
        process.destroy();
        process.waitFor();
    }
}
