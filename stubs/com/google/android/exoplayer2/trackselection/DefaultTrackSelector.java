// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): the player's track
// selector; with nothing decoded there is nothing to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
  public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
  }
}
