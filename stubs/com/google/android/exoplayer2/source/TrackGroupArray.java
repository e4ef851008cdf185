// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): the tracks of a
// source, which this stand-in never reports.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
