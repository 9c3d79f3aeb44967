/*
 * Singleton around the BASS library. The constructor initialises output at 22050 Hz, falls back to
 * 44100 Hz, and then initialises the recording device. The manager holds one current AudioData
 * plus one recording and one playback channel handle, where 0 means none. startAtTime stops the
 * active channel, then records into the voice buffer, plays from it, or streams the music file,
 * depending on the mode. initRecordBuffer writes a 44-byte WAV header at the start of the voice
 * buffer, so byte offsets computed from a time are shifted past it. Static helpers save and load
 * voice and music through files and zip archives.
 */
package com.lansatro.rigid.audio;

import android.util.Log;
import android.widget.Toast;

import com.un4seen.bass.BASS;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.util.IOUtils;
import com.lansatro.rigid.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public class AudioManager {
  public static final int LOW_RATE = 22050;
  public static final int NORMAL_RATE = 44100;

  /**
   * A PCM WAV header is 12 RIFF bytes, 24 fmt bytes and 8 data-chunk bytes.
   */
  private static final int WAV_HEADER_LENGTH = 44;

  private static AudioManager sInstance;

  private int mRecChan;
  private int mPlaybackChan;

  private AudioData mCurrentAudioData;

  private static final String TAG = "Rigid." + AudioManager.class.getName();

  public static synchronized AudioManager getInstance() {
    if (sInstance == null) {
      sInstance = new AudioManager();
    }
    return sInstance;
  }

  /**
   * A released current AudioData is replaced with an empty NO-mode one, so later starts and
   * callbacks no longer use it.
   */
  public void freeData(AudioData d) {
    if (mCurrentAudioData == d) {
      mCurrentAudioData = new AudioData();
    }
  }

  public void setData(AudioData d) {
    stopAll();
    mCurrentAudioData = d;
  }

  private void error(String msg) {
    Toast.makeText(RigidApp.sInstance, msg, Toast.LENGTH_LONG).show();
  }

  /**
   * BASS calls this with each recorded chunk, and returning false ends the recording. The space
   * check keeps one spare byte: with capacity 1000, position 900 and a 100-byte chunk, 1001 >
   * 1000, so recording stops.
   */
  private BASS.RECORDPROC mRecordingCallback = new BASS.RECORDPROC() {
    public boolean RECORDPROC(int handle, ByteBuffer buffer, int length,
                              Object user) {
      boolean res = true;
      if (mCurrentAudioData.mRecBuf.position() + buffer.capacity() + 1 >
              mCurrentAudioData.mRecBuf.capacity()) {
        res = false;
      } else {
        mCurrentAudioData.mRecBuf.put(buffer);
      }
      return res;
    }
  };

  private AudioManager() {
    mCurrentAudioData = new AudioData();
    // The first rate that succeeds wins. It is stored only on this initial AudioData; data passed
    // in later keeps its own mRate.
    if (BASS.BASS_Init(-1, LOW_RATE, 0)) {
      Log.i(TAG, "using " + LOW_RATE);
      mCurrentAudioData.mRate = LOW_RATE;
    } else if (BASS.BASS_Init(-1, NORMAL_RATE, 0)) {
      Log.i(TAG, "using " + NORMAL_RATE);
      mCurrentAudioData.mRate = NORMAL_RATE;
    } else {
      error("Can't initialize audio device");
      // When output setup fails, recording is not initialised either.
      return;
    }

    if (!BASS.BASS_RecordInit(-1)) {
      error("Can't initialize recording device");
      return;
    }
  }

  public void stopRecording() {
    BASS.BASS_ChannelStop(mRecChan);
    mRecChan = 0;
  }

  public void stopPlaying() {
    BASS.BASS_ChannelStop(mPlaybackChan);
    mPlaybackChan = 0;
  }

  /**
   * Stops the recording channel if one is open, and otherwise the playback channel.
   */
  public void stopAll() {
    if (mRecChan != 0) {
      stopRecording();
    } else if (mPlaybackChan != 0) {
      stopPlaying();
    }
  }

  /**
   * An open recording channel is reused. The buffer write position is moved to match the time:
   * 2000 ms of mono 16-bit audio at 22050 Hz is 88200 bytes, so the position becomes 88244.
   */
  private void startRecordingAtTime(long millis) {
    if (mRecChan == 0
        && mCurrentAudioData.isValid()) {
      mRecChan = BASS.BASS_RecordStart(mCurrentAudioData.mRate,
          1, 0, mRecordingCallback, 0);
      // On failure the method returns before touching the buffer position.
      if (mRecChan == 0) {
        error("Couldn't start recording: error " + BASS.BASS_ErrorGetCode());
        return;
      }
    }
    int bytepos = 0;
    double secs = (double) millis / 1000.;
    bytepos = (int) BASS.BASS_ChannelSeconds2Bytes(mRecChan, secs);
    mCurrentAudioData.mRecBuf.position(bytepos + WAV_HEADER_LENGTH);
  }

  /**
   * position is in milliseconds. BASS opens the whole buffer, header included, as a WAV stream.
   */
  private void startPlayVoiceAtTime(long position) {
    if (mPlaybackChan == 0
        && mCurrentAudioData.isValid()) {

      mCurrentAudioData.mRecBuf.position(0);
      mPlaybackChan = BASS.BASS_StreamCreateFile(
          mCurrentAudioData.mRecBuf, 0, mCurrentAudioData.mRecBuf.limit(), 0);
      if (mPlaybackChan == 0) {
        error("Couldn't start playing");
      } else {
        BASS.BASS_ChannelPlay(mPlaybackChan, true);
        // For example, 1500 ms at 44100 Hz gives 132300 bytes, and the header length is added on
        // top.
        int offset = (int) BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, position / 1000.0);
        BASS.BASS_ChannelSetPosition(mPlaybackChan, offset + WAV_HEADER_LENGTH, 0);
      }
    }
  }

  /**
   * Unlike the voice path, no header offset is added to the byte offset BASS computes.
   */
  private void startPlayAtPositionFromFile(long position, String fname) {
    if (mPlaybackChan == 0) {
      mPlaybackChan = BASS.BASS_StreamCreateFile(fname, 0, 0, 0);
      if (mPlaybackChan == 0) {
        error("Couldn't start playing");
      } else {
        BASS.BASS_ChannelPlay(mPlaybackChan, true);
        long offset = BASS.BASS_ChannelSeconds2Bytes(mPlaybackChan, position / 1000.0);
        BASS.BASS_ChannelSetPosition(mPlaybackChan, offset, 0);
      }
    }
  }

  /**
   * Writes the buffer from 0 to its limit, header included.
   */
  public void writeAudioBuffer(AudioData data, OutputStream out) throws IOException {
    if (mRecChan != 0)
      BASS.BASS_ChannelStop(mRecChan);
    data.mRecBuf.position(0);
    WritableByteChannel os = Channels.newChannel(out);
    os.write(data.mRecBuf);
  }

  public void startAtTime(long position, boolean record) {
    // Each start first stops whatever is running.
    stopAll();
    switch (mCurrentAudioData.mMode) {
      case VOICE:
        if (record) {
          startRecordingAtTime(position);
        } else {
          startPlayVoiceAtTime(position);
        }
        break;
      case MUSIC:
        startPlayAtPositionFromFile(position, mCurrentAudioData.mMusicPath);
        break;
      case NO:
        // no sound to play
        break;
    }
  }

  public AudioData getData() {
    return mCurrentAudioData;
  }

  public static String getMusicFullPath(AudioData data) {
    return data.mMusicPath;
  }

  public static void writeMusic(AudioData data, OutputStream out) throws IOException {
    FileInputStream fi = new FileInputStream(data.mMusicPath);
    IOUtils.copyLarge(fi, out);
  }

  /**
   * Writes the voice buffer from 0 to its limit into voice.wav in dir. Returns the absolute path,
   * or null on IOException.
   */
  public static String saveVoice(AudioData data, File dir) {
    String res = null;
    File savedVoice = new File(dir, "voice.wav");
    try {
      savedVoice.createNewFile();
      FileChannel tmpFc = new FileOutputStream(savedVoice).getChannel();
      data.mRecBuf.position(0);
      tmpFc.position(0);
      tmpFc.write(data.mRecBuf);
      tmpFc.close();
      res = savedVoice.getAbsolutePath();
    } catch (IOException e) {
      Log.e(TAG, "Can't save the file", e);
    }
    return res;
  }

  /**
   * Extracts the entry into UTIL_DIR and points the scene at it in MUSIC mode, or throws if no
   * file was extracted.
   */
  public static void loadMusicFromArchiveIntoScene(String zipLocation, String musicFile, Scene scene) {
    ZipUtils.unpack(zipLocation, musicFile, RigidApp.UTIL_DIR);
    String fullPath = RigidApp.UTIL_DIR + "/" + musicFile;
    if (new File(fullPath).exists()) {
      scene.mAudioData = new AudioData();
      scene.mAudioData.mMusicPath = fullPath;
      scene.mAudioData.mRecBuf = null;
      scene.mAudioData.mMode = AudioManager.MODE.MUSIC;
    } else {
      throw new IllegalStateException("illegal file name: either null or doesn't exists");
    }
  }

  public static void loadRecordedVoiceIntoScene(String zipLocation, String voiceFile, Scene scene) throws IOException {
    // The buffer is sized for at least 180000 ms. The new AudioData keeps its default 44100 Hz, so
    // that minimum is 15876000 data bytes plus 1 plus the header.
    long sceneLen = Math.max(scene.record.end, 180000L);
    scene.mAudioData = new AudioData();
    scene.mAudioData.mMusicPath = null;
    scene.mAudioData.mMode = AudioManager.MODE.VOICE;
    initRecordBuffer(scene.mAudioData, sceneLen);
    scene.mAudioData.mRecBuf.position(0);
    // The archived file overwrites header and samples from offset 0. The position is then set just
    // past the header.
    ZipUtils.fetchFile(zipLocation, voiceFile, scene.mAudioData.mRecBuf);
    scene.mAudioData.mRecBuf.position(0 + WAV_HEADER_LENGTH);
  }

  /**
   * Example: 10000 ms at 22050 Hz gives 10 × 22050 × 2 + 1 = 441001 data bytes and a capacity of
   * 441045.
   */
  public static void initRecordBuffer(AudioData data, long sceneDurationMillis) {
    float sceneDurationSecs = ((float) sceneDurationMillis) / 1000;
    int size = (int) (data.mRate * sceneDurationSecs * (16 / 8)) + 1;
    Log.i(TAG,"Allocated " + size + " for audio buffer without header");
    data.mRecBuf = ByteBuffer.allocate(size + WAV_HEADER_LENGTH);
    data.mRecBuf.order(ByteOrder.LITTLE_ENDIAN);

    data.mRecBuf.position(0);

    // WAV header: PCM, mono, 16 bit
    data.mRecBuf.put(new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0});

    short chunkPcm = (short) 1;
    data.mRecBuf.putShort(chunkPcm);

    short chunkChannels = (short) 1;
    data.mRecBuf.putShort(chunkChannels);

    data.mRecBuf.putInt(data.mRate);

    int byteRate = data.mRate * 1 * 16 / 8;
    data.mRecBuf.putInt(byteRate);

    short blockAlign = (short) (1 * 16 / 8);
    data.mRecBuf.putShort(blockAlign);

    short bps = (short) 16;
    data.mRecBuf.putShort(bps);

    data.mRecBuf.put(new byte[]{'d', 'a', 't', 'a'});

    // Absolute puts leave the position unchanged. Continuing the example, 441001 is written at
    // offset 40 and 441037 at offset 4.
    int subChunk2Size = data.mRecBuf.capacity() - WAV_HEADER_LENGTH;
    data.mRecBuf.putInt(4, subChunk2Size + 36);
    data.mRecBuf.putInt(40, subChunk2Size);

    data.mRecBuf.position(0);
  }

  public enum MODE {
    NO, MUSIC, VOICE
  }

  /**
   * Maps one of three preset names to a bundled asset song and copies it into the MUSIC directory
   * on first use. Returns its absolute path, or null if the copy fails.
   */
  public static String ensureEmbeddedSong(String source) {
    String songName = null;
    if (":happy".equals(source)) {
      songName = "forest";
    } else if (":excited".equals(source)) {
      songName = "pillow";
    } else if (":mcdonald".equals(source)) {
      songName = "mcdonald";
    }
    File musicFile = new File(RigidApp.MUSIC, songName + ".ogg");
    // An already-copied file is reused without reading the asset again.
    if (!musicFile.exists()) {
      try {
        musicFile.createNewFile();
        InputStream is =
            RigidApp.sInstance.getAssets().open("music/" + songName.replaceAll(":@","") + ".ogg");
        IOUtils.copy(is, new FileOutputStream(musicFile));
      } catch (IOException e) {
        Log.e(TAG, "Failed to copy song file", e);
        // The partial file is deleted so that the next call retries the copy.
        musicFile.delete();
        return null;
      }
    }
    return musicFile.getAbsolutePath();
  }
}
