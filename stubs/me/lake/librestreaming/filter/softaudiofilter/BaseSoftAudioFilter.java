// Stand-in for librestreaming (camera capture, encoder and RTMP publisher; not served): a filter that the
// client passes each 16-bit PCM buffer of SIZE bytes through before it is sent.
package me.lake.librestreaming.filter.softaudiofilter;

public class BaseSoftAudioFilter {
  public int SIZE;

  /** Either changes orignBuff in place and returns false, or writes targetBuff and returns true. */
  public boolean onFrame(byte[] orignBuff, byte[] targetBuff, long presentationTimeMs, int sequenceNum) {
    return false;
  }
}
