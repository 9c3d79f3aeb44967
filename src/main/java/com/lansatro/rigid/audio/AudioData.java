/*
 * Holds the audio attached to a scene: a mode, a sample rate, and either a music file path or a
 * recorded voice buffer. The buffer is laid out as a WAV header followed by 16-bit PCM. The
 * setMode methods clear the source the new mode does not use. AudioManager allocates mRecBuf
 * through initRecordBuffer and records into it or plays from it. The constructor puts a new
 * instance in NO mode, overriding the VOICE initializer.
 */
package com.lansatro.rigid.audio;

import com.lansatro.rigid.audio.AudioManager.MODE;

import java.io.File;
import java.nio.ByteBuffer;

public class AudioData {

  public MODE mMode = MODE.VOICE;
  public int mRate = AudioManager.NORMAL_RATE;

  public String mMusicPath;

  public ByteBuffer mRecBuf;

  public AudioData() {
    setModeNoAudio();
  }

  /**
   * With forFuture true, a new buffer sized for initialTimeMsec is allocated using the current
   * mRate. Otherwise the existing mRecBuf, and any recording in it, is kept.
   */
  public void setModeVoice(boolean forFuture, long initialTimeMsec) {
    mMusicPath = null;
    mMode = MODE.VOICE;
    if (forFuture) {
       AudioManager.initRecordBuffer(this, initialTimeMsec);
    }
  }

  /**
   * Throws unless the file exists, and drops any voice buffer.
   */
  public void setModeMusic(String fname) {
    if (fname == null || !new File(fname).exists()) {
      throw new IllegalStateException("illegal file name: either null or doesn't exists");
    }
    mMusicPath = fname;
    mRecBuf = null;
    mMode = MODE.MUSIC;
  }

  public void setModeNoAudio() {
    mMusicPath = null;
    mRecBuf = null;
    mMode = MODE.NO;
  }

  public boolean hasVoiceToSave() {
    return mMode == MODE.VOICE && mRecBuf != null;
  }

  /**
   * Checks only the path, not the mode.
   */
  public boolean hasMusicToSave() {
    return mMusicPath != null;
  }

  public String getMusicFilename() {
    if (mMusicPath == null)
      throw new IllegalStateException();
    return new File(mMusicPath).getName();
  }

  /**
   * The copy shares the same ByteBuffer, so writes and position changes through either object
   * affect both.
   */
  public AudioData thriftyClone() {
    AudioData res = new AudioData();
    res.mMode = this.mMode;
    res.mRate = this.mRate;
    res.mRecBuf = this.mRecBuf;
    res.mMusicPath = this.mMusicPath;
    return res;
  }

  public String toString() {
    String res = "";
    if (mMode == MODE.VOICE) {
      res = "voice, buf len: " + mRecBuf.capacity();
    } else if (mMode == MODE.MUSIC) {
      res = "music, path " + mMusicPath;
    }
    return res;
  }

  /**
   * NO mode is always valid. VOICE needs a non-empty buffer, and MUSIC needs an existing file.
   */
  public boolean isValid() {
    boolean ans = true;
    if (mMode == MODE.VOICE) {
      ans = mRecBuf != null && mRecBuf.capacity() > 0;
    } else if (mMode == MODE.MUSIC) {
      ans = !(mMusicPath == null || !(new File(mMusicPath).exists()));
    }
    return ans;
  }
}
