// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): selects tracks by the
// bandwidth; with nothing decoded there is nothing to select.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
  public static final class Factory implements TrackSelection.Factory {
    public Factory(DefaultBandwidthMeter bandwidthMeter) {
    }
  }
}
