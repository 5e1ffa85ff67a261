/*
 * Drives a native decoder object and turns its per-frame results into a bitmap, counter fields and
 * handler messages. The constructor creates the native object from a context handle, sizes an
 * RGB_565 bitmap from it and fetches the AudioDecoder. DecoderStart sets threadrun and runs
 * decoder() on a new thread, which calls DecoderFrame in a loop until exit() clears the flag, then
 * frees the native object. The handler and audio decoder are static, so all instances share them.
 */
package www.glinkwin.com.netcamera;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

public class FFmpeg implements Runnable {
    /**
     * Static, so setHandler on any instance replaces it for all; messages are only sent while it
     * is non-null.
     */
    private static Handler ahandler;
    /**
     * Reassigned by each constructor with a non-zero ctx; the audio methods below dereference it,
     * so one such construction must come first.
     */
    public static AudioDecoder audioDecoder;
    private static FFmpeg singleton;
    public Bitmap bitmap;
    public int cloudTimesCount;
    private long oneFrameDelayTimes;

    public AudioTrack m_out_trk;
    private int m_out_buf_size;

    public int dvobj;

    public int video_w, video_h, decoderid, decodeCmd, audioidx;

    private int audioEnable;
    /**
     * Volatile so exit() on another thread is seen by the loop, which checks it only after each
     * DecoderFrame returns.
     */
    private volatile boolean threadrun;
    public int minCloudTimes, maxCloudTimes, playTimes;

    /**
     * With ctx 0 nothing native is created: dvobj and decoderid stay 0 and bitmap stays null.
     */
    FFmpeg(int ctx, int decoderid) {
        this.video_w = 0;
        this.video_h = 0;
        this.decodeCmd = 0;
        this.audioidx = 0;
        this.audioEnable = 0;
        this.cloudTimesCount = 0;
        this.minCloudTimes = 0;
        this.maxCloudTimes = 0;
        this.playTimes = 0;
        if (ctx != 0) {
            this.decoderid = decoderid;
            this.dvobj = CObjNew(ctx);
            this.video_w = DecoderWidth(this.dvobj);
            this.video_h = DecoderHeight(this.dvobj);
            // Bitmap.createBitmap throws if the decoder reports a width or height of 0.
            this.bitmap = Bitmap.createBitmap(this.video_w, this.video_h, Bitmap.Config.RGB_565);
            audioDecoder = AudioDecoder.GetInstance();
        }
    }


    public void setHandler(Handler handler) {
        ahandler = handler;
    }

    /**
     * Any value other than 1 disables audio and pauses the decoder.
     */
    public void AudioEnable(int bEnable) {
        if (bEnable == 1) {
            DecoderAudioEnable(this.dvobj, 1);
            audioDecoder.play();
            Log.i("audio", "play");
            return;
        }
        DecoderAudioEnable(this.dvobj, 0);
        audioDecoder.pause();
        Log.i("audio", "pause");
    }

    public void AudioClose() {
        DecoderAudioEnable(this.dvobj, 0);
        audioDecoder.close();
    }

    public int AudioIsEnable() {
        return audioDecoder.isplay;
    }

    /**
     * Only clears the flag; the decoder thread frees the native object itself when its loop ends.
     */
    public void exit() {
        this.threadrun = false;
    }


    /**
     * Does nothing; decoding runs through DecoderStart instead.
     */
    public void run() {
    }

    private native int DecoderAudioEnable(int obj, int enable);

    private native int DecoderExit(int obj);

    private native int DecoderFree(int obj);

    private native int DecoderHeight(int obj);

    private native int DecoderInit(int obj);

    private native int DecoderWidth(int obj);

    private native int getNextDecodedFrameByFile(Bitmap bitmap);

    public native int CObjFree(int obj);

    public native int CObjNew(int obj);

    public native int DecoderFrame(int obj, byte[] pcmData, Bitmap bitmap);

    public native int GetVideoCurrTime();

    public native int GetVideoPos();

    public native int GetVideoTotalTime();

    public native boolean closeAviFile();

    public native int closeRecordFile();

    public native int getAudioData(int obj, byte[] buffer, int length);

    public native int getAudioDecodeState();

    public native int getNextDecodedFrame(int obj, Bitmap bitmap, int mode);

    public native int getNextDecodedFrameFromRecordFile(byte[] buffer, Bitmap bitmap, int mode);

    public native int getRecordFilePlayInfo(int[] info);

    public native int openAviFile(String fileName);

    public native int openRecordFile(String fileName);

    public native int seekRecordFile(int pos);

    private void DecoderFree() {
        AudioClose();
        DecoderExit(this.dvobj);
    }

    /**
     * Each call starts another thread; an InterruptedException from the loop's sleep is printed
     * and ends that thread before the free at the loop's end.
     */
    public void DecoderStart() {
        this.threadrun = true;
        new Thread() {
            public void run() {
                try {
                    FFmpeg.this.decoder();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public int decoder() throws InterruptedException {
        int val = 0;
        int ret = 0;
        // Sized so the last int read, at offset 2240, ends exactly at byte 2244.
        byte[] pcmData = new byte[2244];
        DecoderInit(this.dvobj);
        while (this.threadrun) {
            ret = DecoderFrame(this.dvobj, pcmData, this.bitmap);
            // a value above 100 carries the new frame size: width in the high 16 bits, height in the low 16 bits
            if (ret > 100) {
                this.video_w = (ret >> 16) & 65535;
                this.video_h = ret & 65535;
                Log.i("xffmpeg", "w:" + this.video_w + " h:" + this.video_h);
                // The old bitmap is recycled before it is replaced, under the lock that drawing
                // and snapshots take. The handler then gets what 10 with this decoder's id.
                synchronized (this) {
                    if (this.bitmap != null) {
                        this.bitmap.recycle();
                    }
                    this.bitmap = Bitmap.createBitmap(this.video_w, this.video_h, Bitmap.Config.RGB_565);
                }
                if (ahandler != null) {
                    Message msg = ahandler.obtainMessage();
                    msg.what = 10;
                    msg.arg1 = this.decoderid;
                    ahandler.sendMessage(msg);
                }
            }
            switch (ret) {
                // Replaces the bitmap with a fresh one at the current size, under the same lock as
                // a resize.
                case -2:
                    synchronized (this) {
                        this.bitmap.recycle();
                        this.bitmap = Bitmap.createBitmap(this.video_w, this.video_h, Bitmap.Config.RGB_565);
                    }
                    break;
                case 0:
                    // No frame is ready, so the loop waits 25 ms before polling again.
                    Thread.sleep(25);

                    break;
                case 1:
                    // The int at 2240 is compared with playTimes; only when it changes are the
                    // ints at 2228, 2232 and 2236 stored, but the what 9 message goes out on each
                    // result 1.
                    val = Net.byteArrayToInt(pcmData, 2240);
                    if (this.playTimes != val) {
                        this.playTimes = val;
                        this.cloudTimesCount = Net.byteArrayToInt(pcmData, 2228);
                        this.minCloudTimes = Net.byteArrayToInt(pcmData, 2232);
                        this.maxCloudTimes = Net.byteArrayToInt(pcmData, 2236);
                    }
                    if (ahandler != null) {
                        Message msg2 = ahandler.obtainMessage();
                        msg2.what = 9;
                        msg2.arg1 = this.decoderid;
                        ahandler.sendMessage(msg2);
                    }

                    break;
                case 2:
                    try {
                        // Passes the whole buffer to the audio decoder; an IOException is printed
                        // and the loop continues.
                        audioDecoder.decoder(pcmData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
        }
        // The int argument selects the native free, not the private no-argument method; 1 is
        // returned once the loop ends.
        DecoderFree(this.dvobj);
        Log.i("FFmpeg", "decoder exit");
        return 1;
    }
}
