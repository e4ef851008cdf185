// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): the structure of the
// media, which this stand-in never reports.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
