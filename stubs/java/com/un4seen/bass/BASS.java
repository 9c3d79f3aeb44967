/*
 * Stand-in for the BASS native audio library (com.un4seen.bass.BASS by un4seen), which can't be had.
 * Written for this project over android.media, with only the members the app calls
 * (com.lansatro.rigid.audio.AudioManager). It loads no native library.
 * - Recording: AudioRecord (mic, 16-bit PCM) read on its own thread, each chunk handed to RECORDPROC.
 * - Memory stream: a WAV with the canonical 44-byte PCM header, played through AudioTrack.
 *   Byte positions count decoded PCM data, the header excluded (as in real BASS).
 * - File stream: MediaPlayer. Its byte/second math assumes 44100 Hz stereo 16-bit (the decoded format
 *   isn't looked up); the app only uses it for its own Seconds2Bytes -> SetPosition round trip.
 * Error codes are this stand-in's own numbering.
 */
package com.un4seen.bass;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_INIT = 1;     // BASS_Init / BASS_RecordInit not called
    public static final int BASS_ERROR_HANDLE = 2;   // unknown or stopped handle
    public static final int BASS_ERROR_FILEOPEN = 3; // file or memory can't be read
    public static final int BASS_ERROR_FORMAT = 4;   // unsupported format or parameter
    public static final int BASS_ERROR_DEVICE = 5;   // the audio device refused

    private static final int WAV_HEADER = 44;
    private static final int PCM16 = AudioFormat.ENCODING_PCM_16BIT;

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    private static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
    private static int nextHandle = 1;
    private static volatile int lastError = BASS_OK;
    private static volatile boolean outputInit, recordInit;

    // Only the default devices; nothing to open up front (each AudioTrack carries its own rate).
    public static boolean BASS_Init(int device, int freq, int flags) {
        outputInit = true;
        return ok();
    }

    /**
     * The device is ignored: recording always uses the default mic, while BASS opens the one
     * chosen.
     */
    public static boolean BASS_RecordInit(int device) {
        recordInit = true;
        return ok();
    }

    public static int BASS_ErrorGetCode() {
        return lastError;
    }

    /**
     * Flags are ignored: samples are always 16-bit and recording starts at once with 100 ms
     * chunks, whatever float, BASS_RECORD_PAUSE or a period in the high word ask for.
     */
    public static int BASS_RecordStart(int freq, int chans, int flags, RECORDPROC proc, Object user) {
        if (!recordInit) return failHandle(BASS_ERROR_INIT);
        // Unlike BASS, a null proc is refused, since there is no BASS_ChannelGetData to read the
        // data with.
        if (freq <= 0 || chans < 1 || chans > 2 || proc == null) return failHandle(BASS_ERROR_FORMAT);
        Channel c = new Channel(freq, chans);
        c.proc = proc;
        c.user = user;
        int cfg = chans == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // getMinBufferSize answers a negative error code where it can't tell (e.g. under test shadows)
        int size = Math.max(AudioRecord.getMinBufferSize(freq, cfg, PCM16), 2 * c.chunk);
        try {
            c.rec = new AudioRecord(MediaRecorder.AudioSource.MIC, freq, cfg, PCM16, size);
            if (c.rec.getState() == AudioRecord.STATE_INITIALIZED) c.rec.startRecording();
            if (c.rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("not recording");
            }
        } catch (RuntimeException e) { // bad parameters, no permission, device busy
            if (c.rec != null) c.rec.release();
            return failHandle(BASS_ERROR_DEVICE);
        }
        int handle = add(c);
        c.startThread("BASS-record");
        return handle;
    }

    // A WAV in memory from offset, length bytes long (0: up to the buffer's limit).
    public static int BASS_StreamCreateFile(ByteBuffer mem, long offset, long length, int flags) {
        // Flags are ignored, so no looping, float or decode-only stream is made.
        if (!outputInit) return failHandle(BASS_ERROR_INIT);
        long end = mem == null ? 0 : length > 0 ? offset + length : mem.limit();
        if (mem == null || offset < 0 || end > mem.capacity() || end - offset < WAV_HEADER) {
            return failHandle(BASS_ERROR_FILEOPEN);
        }
        ByteBuffer h = mem.duplicate();
        h.clear();
        h.limit((int) end).position((int) offset);
        h = h.slice().order(ByteOrder.LITTLE_ENDIAN);
        int chans = h.getShort(22), rate = h.getInt(24), size = h.getInt(40);
        // Only canonical 16-bit PCM mono or stereo WAV; BASS also reads other chunk layouts, other
        // sample sizes and float.
        if (!tag(h, 0, "RIFF") || !tag(h, 8, "WAVE") || !tag(h, 12, "fmt ") || !tag(h, 36, "data")
                || h.getShort(20) != 1 || chans < 1 || chans > 2 || rate <= 0 || h.getShort(34) != 16) {
            return failHandle(BASS_ERROR_FORMAT);
        }
        h.position(WAV_HEADER);
        if (size >= 0 && size < h.remaining()) h.limit(WAV_HEADER + size);
        Channel c = new Channel(rate, chans);
        c.pcm = h.slice(); // no copy: plays the caller's memory, as BASS does
        int cfg = chans == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufSize = Math.max(AudioTrack.getMinBufferSize(rate, cfg, PCM16), 2 * c.chunk);
        try { // the old constructor, present on every API level
            c.track = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, rate, cfg, PCM16, bufSize,
                    AudioTrack.MODE_STREAM);
            if (c.track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException();
        } catch (RuntimeException e) {
            if (c.track != null) c.track.release();
            return failHandle(BASS_ERROR_DEVICE);
        }
        return add(c);
    }

    // A music file (ogg, mp3, wav...); offset and length are ignored (the app passes 0, 0).
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        if (!outputInit) return failHandle(BASS_ERROR_INIT);
        Channel c = new Channel(44100, 2);
        c.player = new MediaPlayer();
        try {
            c.player.setDataSource(file);
            c.player.prepare();
        } catch (Exception e) { // IOException, or a state/argument error from the player
            c.player.release();
            return failHandle(BASS_ERROR_FILEOPEN);
        }
        return add(c);
    }

    // Whole frames only, so even for 16-bit mono.
    public static long BASS_ChannelSeconds2Bytes(int handle, double seconds) {
        Channel c = get(handle);
        if (c == null) return -1;
        long bytes = (long) (seconds * c.rate * c.block);
        ok();
        return bytes - bytes % c.block;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = get(handle);
        if (c == null) return false;
        try {
            if (c.player != null) {
                if (restart) c.player.seekTo(0);
                c.player.start();
            } else if (c.track != null) {
                if (restart) c.seek(0);
                c.track.play();
                if (c.thread == null || !c.thread.isAlive()) c.startThread("BASS-stream");
            } // a recording runs from its start
            return ok();
        } catch (RuntimeException e) {
            return fail(BASS_ERROR_DEVICE);
        }
    }

    // Mode 0 (byte position) on streams only: pos counts decoded PCM bytes.
    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel c = get(handle);
        if (c == null) return false;
        if (mode != 0 || pos < 0 || c.rec != null) return fail(BASS_ERROR_FORMAT);
        try {
            if (c.player != null) c.player.seekTo((int) (pos * 1000 / ((long) c.rate * c.block)));
            else c.seek(pos - pos % c.block);
            return ok();
        } catch (RuntimeException e) {
            return fail(BASS_ERROR_DEVICE);
        }
    }

    // Stops and releases; no RECORDPROC call runs after this returns.
    public static boolean BASS_ChannelStop(int handle) {
        Channel c;
        synchronized (BASS.class) {
            // Unlike BASS, which keeps a stopped stream, the channel is freed here, so later calls
            // on the handle fail with BASS_ERROR_HANDLE.
            c = channels.remove(handle);
        }
        if (c == null) return fail(BASS_ERROR_HANDLE);
        c.stop();
        return ok();
    }

    private static boolean ok() { lastError = BASS_OK; return true; }

    private static boolean fail(int code) { lastError = code; return false; }

    private static int failHandle(int code) { lastError = code; return 0; }

    private static synchronized int add(Channel c) {
        c.handle = nextHandle++;
        channels.put(c.handle, c);
        lastError = BASS_OK;
        return c.handle;
    }

    private static synchronized Channel get(int handle) {
        Channel c = channels.get(handle);
        if (c == null) lastError = BASS_ERROR_HANDLE;
        return c;
    }

    private static boolean tag(ByteBuffer b, int at, String s) {
        for (int i = 0; i < 4; i++) if (b.get(at + i) != s.charAt(i)) return false;
        return true;
    }

    // For android.media calls that throw IllegalStateException once stopped or released.
    private static void quietly(Runnable r) {
        try {
            r.run();
        } catch (IllegalStateException e) {
            // nothing left to stop
        }
    }

    // A recording (rec), a memory stream (track fed from pcm) or a file stream (player).
    // block = bytes per frame (16-bit samples), chunk = bytes per 100 ms.
    private static final class Channel implements Runnable {
        final int rate, block, chunk;
        int handle;
        RECORDPROC proc;
        Object user;
        AudioRecord rec;
        ByteBuffer pcm; // pcm and pos are guarded by this
        int pos;
        AudioTrack track;
        MediaPlayer player;
        Thread thread;
        volatile boolean stopped;

        Channel(int rate, int chans) {
            this.rate = rate;
            block = chans * 2;
            chunk = Math.max(1, rate / 10) * block;
        }

        void startThread(String name) {
            thread = new Thread(this, name);
            thread.setDaemon(true);
            thread.start();
        }

        public void run() {
            byte[] buf = new byte[chunk];
            try {
                if (rec != null) record(buf);
                else feed(buf);
            } catch (InterruptedException | IllegalStateException e) {
                // stopped, or the track released
            } finally {
                if (rec != null) {
                    quietly(rec::stop);
                    rec.release();
                }
            }
        }

        private void record(byte[] buf) throws InterruptedException {
            long t0 = System.nanoTime(), done = 0;
            while (!stopped) {
                int n = rec.read(buf, 0, buf.length);
                if (n < 0) return;
                // a device blocks in read(); test shadows return at once: keep real-time pace
                done += n;
                long ms = done * 1000 / ((long) rate * block) - (System.nanoTime() - t0) / 1000000;
                if (ms > 0) Thread.sleep(ms);
                if (n == 0) continue;
                // a view whose capacity is the chunk length (the app reads capacity())
                ByteBuffer b = ByteBuffer.wrap(buf, 0, n).slice().order(ByteOrder.LITTLE_ENDIAN);
                if (stopped || !proc.RECORDPROC(handle, b, n, user)) return;
            }
        }

        private void feed(byte[] buf) {
            while (!stopped) {
                int n;
                synchronized (this) {
                    n = Math.min(buf.length, pcm.limit() - pos);
                    if (n <= 0) return;
                    pcm.position(pos);
                    pcm.get(buf, 0, n);
                    pos += n;
                }
                if (track.write(buf, 0, n) < 0) return; // blocks while the track's buffer is full
            }
        }

        void seek(long p) {
            synchronized (this) {
                pos = (int) Math.min(p, pcm.limit());
            }
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) { // drop what was queued
                track.pause();
                track.flush();
                track.play();
            }
        }

        void stop() {
            stopped = true;
            if (rec != null) quietly(rec::stop); // wakes a blocked read
            if (track != null) {
                quietly(track::pause);
                quietly(track::flush);
                quietly(track::stop); // wakes a blocked write
            }
            Thread t = thread;
            if (t != null && t != Thread.currentThread()) {
                t.interrupt();
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (track != null) track.release();
            if (player != null) {
                quietly(player::stop);
                player.release();
            }
        }
    }
}
