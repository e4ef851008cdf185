// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): the view that a
// player draws into. Nothing is drawn, so resize mode and controller change nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
  private SimpleExoPlayer player;

  public SimpleExoPlayerView(Context context) {
    super(context);
  }

  public void setResizeMode(int resizeMode) {
  }

  public void setUseController(boolean useController) {
  }

  public void setPlayer(SimpleExoPlayer player) {
    this.player = player;
  }
}
