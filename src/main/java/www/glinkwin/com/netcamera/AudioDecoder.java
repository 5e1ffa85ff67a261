package www.glinkwin.com.netcamera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;

/**
 * Plays the cameras' sound: 16-bit PCM, mono, 8000 Hz. One instance shared by all decoders.
 */
public class AudioDecoder {
    private static AudioDecoder instance;

    // 1 while playing
    public int isplay = 0;
    private AudioTrack track;

    private AudioDecoder() {
    }

    public static synchronized AudioDecoder GetInstance() {
        if (instance == null) {
            instance = new AudioDecoder();
        }
        return instance;
    }

    public synchronized void play() {
        if (track == null) {
            int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
        }
        track.play();
        isplay = 1;
    }

    public synchronized void pause() {
        if (track != null) {
            track.pause();
        }
        isplay = 0;
    }

    // Releases the track; a later play() makes a new one.
    public synchronized void close() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
        isplay = 0;
    }

    /**
     * Plays one buffer: little-endian int n at 0, then n bytes of PCM from offset 4. Dropped while
     * not playing.
     */
    public synchronized void decoder(byte[] buf) throws IOException {
        int n = Math.min(Net.byteArrayToInt(buf, 0), buf.length - 4) & ~1; // whole 16-bit samples
        if (isplay == 0 || track == null || n <= 0) {
            return;
        }
        int r = track.write(buf, 4, n);
        if (r < 0) {
            throw new IOException("AudioTrack write " + r);
        }
    }
}
