// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): the player. It decodes
// and draws nothing: prepare loads the source's playlist off the main thread for its duration, and
// the position is a clock that runs while playWhenReady is set. Each change goes to the log under
// the tag "SimpleExoPlayer".
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  private static final String TAG = "SimpleExoPlayer";

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
  private MediaSource source;
  private long durationMs = TIME_UNSET;
  private long positionMs;
  private long clockStartMs;
  private boolean playWhenReady;
  private int repeatMode = REPEAT_MODE_OFF;

  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  public void prepare(MediaSource mediaSource) {
    source = mediaSource;
    durationMs = TIME_UNSET;
    seekTo(0);
    new Thread(() -> {
      try {
        long duration = mediaSource.load();
        mainHandler.post(() -> {
          // A source replaced or stopped in the meantime is dropped
          if (source == mediaSource) {
            durationMs = duration;
            Log.d(TAG, "prepared, duration " + (duration > 0 ? duration + " ms" : "unknown"));
          }
        });
      } catch (IOException e) {
        mainHandler.post(() -> {
          for (EventListener listener : listeners) {
            listener.onPlayerError(ExoPlaybackException.createForSource(e));
          }
        });
      }
    }, "ExoPlayer:Loader").start();
  }

  public long getDuration() {
    return durationMs;
  }

  public long getCurrentPosition() {
    long position = positionMs + (playWhenReady ? SystemClock.elapsedRealtime() - clockStartMs : 0);
    if (durationMs > 0 && position >= durationMs) {
      position = repeatMode == REPEAT_MODE_ALL ? position % durationMs : durationMs;
    }
    return position;
  }

  public void seekTo(long positionMs) {
    this.positionMs = positionMs;
    clockStartMs = SystemClock.elapsedRealtime();
    Log.d(TAG, "seekTo " + positionMs + " ms");
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    positionMs = getCurrentPosition();
    clockStartMs = SystemClock.elapsedRealtime();
    this.playWhenReady = playWhenReady;
    Log.d(TAG, "playWhenReady " + playWhenReady + " at " + positionMs + " ms");
  }

  public void setRepeatMode(int repeatMode) {
    this.repeatMode = repeatMode;
    Log.d(TAG, "repeatMode " + repeatMode);
  }

  public void setVolume(float volume) {
    Log.d(TAG, "volume " + volume);
  }

  public void stop() {
    setPlayWhenReady(false);
    source = null;
    durationMs = TIME_UNSET;
    Log.d(TAG, "stop");
  }

  public void release() {
    listeners.clear();
    Log.d(TAG, "release");
  }
}
