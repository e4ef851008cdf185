// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): the selected tracks,
// which this stand-in never reports.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
