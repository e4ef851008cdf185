/*
 * Native React Native view that plays an HLS stream with ExoPlayer and reports playback to
 * SZPlayerTracking. Props arrive through the setters. A new URL runs initPlayer, which builds the
 * player on first use, attaches it to the inner SimpleExoPlayerView, prepares the stream and
 * resets tracking. Commands forwarded by the view manager then play, pause, seek or stop the
 * player, and each one also updates tracking and the keep-screen-on flag. Each config value is
 * kept both here and in the tracker, and any setter creates the tracker if it does not exist yet.
 */
package tv.seize.app.Player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import tv.seize.app.MainActivity;

public class SZPlayerView extends FrameLayout {

  public static final String TAG = "SZPlayerView";

  // Player instance, only manipulated through this class
  private SimpleExoPlayer _player = null;
  // Technical player view
  private SimpleExoPlayerView _view = null;

  // Global React context from constructor
  private ThemedReactContext _reactContext = null;

  // Player tracking utils
  private SZPlayerTracking _tracking = null;

  // Current HLS url is used
  private String _hlsUrl = "";

  // Custom config
  private String _slug = "";
  private String _channelTrackingId  = "";
  private String _envTrackingId = "";
  private String _playType  = "";
  private String _replayDate = "";
  /**
   * Kept here so that a player built after the volume prop arrives still gets the value in
   * initPlayer.
   */
  private float _volume = 0;

  // Measures the transfers of the data sources for the adaptive track selection
  private final DefaultBandwidthMeter _bandwidthMeter = new DefaultBandwidthMeter();

  public SZPlayerView(ThemedReactContext context) {
    super(context);
    _reactContext = context;

    _view = new SimpleExoPlayerView(_reactContext);
    _view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    // With the built-in controls off, playback is driven only through the commands below.
    _view.setUseController(false);
    _view.setLayoutParams(
      new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    );
    addView(_view);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Passes this view's bounds to the inner player view so it fills the area React Native gave
    // it.
    _view.layout(left, top, right, bottom);
  }

  // GETTERS / SETTER

  public void setHlsUrl(String newUrl){
    // Only a changed URL rebuilds the source; stopPlayer sets _hlsUrl to "", so the same URL set
    // after a stop prepares again. A cleared URL comes as null.
    if (!TextUtils.equals(_hlsUrl, newUrl)) {
      Log.d(TAG, String.format("Setting HLS url... ==> %s", newUrl));
      _hlsUrl = newUrl;
      initPlayer(newUrl);
    }
  }

  public void setSlug(String newSlug) {
    Log.d(TAG, String.format("Setting Channel Slug... ==> %s", newSlug));
    _slug = newSlug;
    // Every setter creates the tracker on demand, because props may arrive in any order, including
    // before the URL.
    if (_tracking == null) _tracking = new SZPlayerTracking(_reactContext);
    _tracking.setSlug(_slug);
  }

  public void setChannelTrackingId(String newChannelTrackingId) {
    Log.d(TAG, String.format("Setting GA Tracking ID... ==> %s", newChannelTrackingId));
    _channelTrackingId = newChannelTrackingId;
    if (_tracking == null) _tracking = new SZPlayerTracking(_reactContext);
    _tracking.setTrackingId(_channelTrackingId);
  }

  public void setEnvTrackingId(String newEnvTrackingId) {
    Log.d(TAG, String.format("Setting Env Prefix... ==> %s", newEnvTrackingId));
    _envTrackingId = newEnvTrackingId;
    if (_tracking == null) _tracking = new SZPlayerTracking(_reactContext);
    _tracking.setEnvTrackingId(_envTrackingId);
  }

  public void setPlayType(String newPlayType) {
    Log.d(TAG, String.format("Setting Play Type... ==> %s", newPlayType));
    _playType = newPlayType;
    // Non-live streams loop. initPlayer applies the same rule to a player that is built after this
    // prop arrives.
    if (!_playType.equals("live")) {
      if (_player != null) _player.setRepeatMode(Player.REPEAT_MODE_ALL);
    }
    if (_tracking == null) _tracking = new SZPlayerTracking(_reactContext);
    _tracking.setPlayType(_playType);
  }

  public void setReplayDate(String newReplayDate) {
    Log.d(TAG, String.format("Setting Replay Date... ==> %s", newReplayDate));
    _replayDate = newReplayDate;
    if (_tracking == null) _tracking = new SZPlayerTracking(_reactContext);
    _tracking.setReplayDate(_replayDate);
  }

  public void setVolume(float newVolume) {
    Log.d(TAG, String.format("Setting volume... ==> %s", newVolume));
    _volume = newVolume;
    // If no player exists yet, the value waits in _volume until initPlayer applies it.
    if (_player != null) _player.setVolume(_volume);
  }

  // PRIVATE UTILS

  // Init the player, called whenever the url has just been updated
  private void initPlayer(String hlsUrl) {
    try {
      if (_reactContext == null) return;

      // The player is built once and reused when the URL changes. Only stopPlayer releases it and
      // nulls this field, so the next URL builds a new player.
      if (_player == null) {
        // Prepare the player
        TrackSelection.Factory adaptiveTrackSelection = new AdaptiveTrackSelection.Factory(_bandwidthMeter);
        // Adaptive selection lets the player switch between HLS variants as the bandwidth meter's
        // estimate changes.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelection);
        _player = ExoPlayerFactory.newSimpleInstance(
          _reactContext.getCurrentActivity(),
          trackSelector
        );

        // Log player errors
        _player.addListener(new Player.EventListener() {
          @Override
          public void onTimelineChanged(Timeline timeline, Object manifest) { }

          @Override
          public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

          @Override
          public void onLoadingChanged(boolean isLoading) { }

          @Override
          public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { }

          @Override
          public void onRepeatModeChanged(int repeatMode) { }

          @Override
          public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

          @Override
          public void onPlayerError(ExoPlaybackException error) {
            // Each error type exposes its cause through a different getter, so the message is read
            // per type.
            switch (error.type) {
              case ExoPlaybackException.TYPE_SOURCE:
                Log.e(TAG, "TYPE_SOURCE: " + error.getSourceException().getMessage());
                break;

              case ExoPlaybackException.TYPE_RENDERER:
                Log.e(TAG, "TYPE_RENDERER: " + error.getRendererException().getMessage());
                break;

              case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e(TAG, "TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                break;

              default:
                if(error.getMessage() != null){
                  Log.e(TAG, error.getMessage());
                }
                if(error.getCause() != null){
                  if(error.getCause().getMessage() != null){
                    Log.e(TAG, error.getCause().getMessage());
                  }
                }
                break;
            }
          }

          @Override
          public void onPositionDiscontinuity(int reason) { }

          @Override
          public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

          @Override
          public void onSeekProcessed() { }
        });

        // Register the view at activity level
        ((MainActivity) _reactContext.getCurrentActivity()).registerPlayer(this);
      }

      // Effectively "connect" _player to _view
      _view.setPlayer(_player);

      // Prepare media source
      MediaSource hlsMediaSource = buildHlsMediaSource(hlsUrl);

      // Player init
      _player.prepare(hlsMediaSource);
      // Applied to each prepared source, since the volume may have been set before the player
      // existed.
      _player.setVolume(_volume);

      // Repeat if not live
      if (!_playType.equals("live")) _player.setRepeatMode(Player.REPEAT_MODE_ALL);

      // Init tracking
      if (_tracking == null) _tracking = new SZPlayerTracking(_reactContext);
      // Preparing a new source starts a fresh tracking session.
      _tracking.reset();
    } catch (Exception e) {
      // Any failure during setup is only logged, which leaves the view without a prepared source.
      Log.d(TAG, String.format("Init player error => %s", e.getMessage()));
    }
  }

  // PRIVATE PLAYER UTILS

  // Exoplayer utils
  private MediaSource buildHlsMediaSource(String hlsUrl) {
    // The data source uses the current activity as context, a user agent built from the app name,
    // and the shared bandwidth meter. createMediaSource receives no event handler or listener.
    DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
      _reactContext.getCurrentActivity(),
      Util.getUserAgent(_reactContext.getCurrentActivity(), "Seize"),
      _bandwidthMeter
    );
    return new HlsMediaSource.Factory(dataSourceFactory)
        .createMediaSource(Uri.parse(hlsUrl), null, null);
  }

  // PLAYER HANDLERS CALLED FROM RN VIEW MANAGER

  public void stopPlayer() {
    if (_player != null) {
      Log.d(TAG, "Stop player...");
      // The player is stopped and then released. It is not reusable afterwards, which is why the
      // field is nulled.
      _player.stop();
      _player.release();
      _player = null;
      // Clearing the URL lets a later setHlsUrl with the same URL prepare again.
      _hlsUrl = "";
      // Closes the tracking session with an unload event before the view unregisters from the
      // activity.
      _tracking.trackUnload();

      // The activity may already be gone when the view is dropped, and in that case the window
      // flag and unregistration are skipped.
      if (_reactContext.getCurrentActivity() != null) {
        _reactContext.getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((MainActivity) _reactContext.getCurrentActivity()).unregisterPlayer(this);
      }
    }
  }

  public void autoPausePlayer() {
    if (_player != null) {
      Log.d(TAG, "Auto pause player...");
      _player.setPlayWhenReady(false);
      // Unlike pausePlayer, this closes the tracking session with an unload event, so a later play
      // sets a new session start.
      _tracking.trackUnload();
      _reactContext.getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  public void pausePlayer() {
    if (_player != null) {
      Log.d(TAG, "Pause player...");
      _player.setPlayWhenReady(false);
      // Sends a pause event with the seconds since the last play and keeps the session open for a
      // later unload.
      _tracking.trackPause();
      _reactContext.getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  public void playPlayer() {
    if (_player != null) {
      Log.d(TAG, "Play player...");
      _player.setPlayWhenReady(true);
      _tracking.trackPlay();
      // Keep the screen on while playing; pause, autoPause and stop clear it
      _reactContext.getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  public void goForward() {
    seek(true);
  }

  public void goBackward() {
    seek(false);
  }

  // GENERIC SEEK
  private void seek(boolean forward) {
    if (_player != null) {
      // Seek step and end margin, both in milliseconds.
      int delta = 15000;
      int buffer = 5000;
      // Define boundaries
      int playerDuration = 0;
      // Duration and position both stay 0 unless the duration is positive, which is not the case
      // while it is unknown.
      if (_player.getDuration() > 0) playerDuration = (int) _player.getDuration();
      int playerCurrentPos = 0;
      if (_player.getDuration() > 0) playerCurrentPos = (int) _player.getCurrentPosition();
      int backwardBoundary = 0;
      // A forward seek never goes past 5 s before the end. Example: with a 60000 ms duration the
      // limit is 55000.
      int forwardBoundary = playerDuration - buffer;
      // Define direction
      int newCurrentPos = Math.max(playerCurrentPos - delta, backwardBoundary);

      if (forward) {
        // Forward example: from 50000 this gives min(65000, 55000) = 55000. From 57000 it gives
        // 55000, which is behind the position, so the check below returns. With an unknown
        // duration the boundary is -5000, so a forward seek never happens.
        newCurrentPos = Math.min(playerCurrentPos + delta, forwardBoundary);
        // No forward seek when the boundary lies behind (unknown duration, or near the end)
        if (newCurrentPos < playerCurrentPos) return;
      }
      _player.seekTo(newCurrentPos);
    }
  }
}
