// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): the resize modes of
// the player's view.
package com.google.android.exoplayer2.ui;

public final class AspectRatioFrameLayout {
  public static final int RESIZE_MODE_FIT = 0;
}
