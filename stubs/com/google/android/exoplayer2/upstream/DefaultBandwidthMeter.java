// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): measures the
// bandwidth for track selection, which has nothing to select here.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
