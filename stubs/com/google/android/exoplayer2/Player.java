// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): the player's
// constants and the listener of its events.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
  int REPEAT_MODE_OFF = 0;
  int REPEAT_MODE_ALL = 2;

  interface EventListener {
    void onTimelineChanged(Timeline timeline, Object manifest);

    void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

    void onLoadingChanged(boolean isLoading);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onRepeatModeChanged(int repeatMode);

    void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

    void onPlayerError(ExoPlaybackException error);

    void onPositionDiscontinuity(int reason);

    void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

    void onSeekProcessed();
  }
}
