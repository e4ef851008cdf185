// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): playback speed and
// pitch, which this stand-in never changes.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
