// Stand-in for librestreaming (camera capture, encoder and RTMP publisher; not served): hears a change of the
// video size.
package me.lake.librestreaming.core.listener;

public interface RESVideoChangeListener {
  void onVideoSizeChanged(int width, int height);
}
