// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): a track selection.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
  interface Factory {
  }
}
