// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): a source of media.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
  /** Reads the source and returns its duration in ms, or SimpleExoPlayer.TIME_UNSET for a live one. */
  long load() throws IOException;
}
