/*
 * Measures how long a video is watched and reports play, pause and unload events to Amplitude and
 * Google Analytics. The owning view passes channel config through the setters, then calls
 * trackPlay, trackPause and trackUnload as playback changes, and the runtime fields carry
 * timestamps from one of those calls to the next. trackEvent builds one JSON payload per event.
 * Every event goes to Amplitude, and every event except pause also goes to GA through
 * trackEventInGA.
 */
package tv.seize.app.Player;

import android.util.Log;

import com.amplitude.api.Amplitude;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class SZPlayerTracking {
  private final String TAG = "SZPlayerTracking";

  /**
   * GA events are also copied to the channel's own tracker only when the environment tracking id
   * equals this value.
   */
  private final String SeizeTrackingId  = "UA-000000000-0";

  private final String PauseEventName = "pause";

  private ThemedReactContext _reactContext = null;

  // Config
  private String _channelTrackingId  = "";
  private String _channelSlug = "";
  private String _envTrackingId = "";
  private String _playType  = "";
  private String _replayDate = "";

  // Runtime
  private long _firstPlay = -1;
  /**
   * Wall-clock milliseconds of the most recent trackPlay, or -1 before any play. _firstPlay holds
   * the start of the session and trackUnload clears it back to -1.
   */
  private long _latestPlay = -1;
  /**
   * Watched milliseconds summed over play intervals, converted to seconds only when reported.
   */
  private long _totalDuration = 0;
  /**
   * Set once trackPause has counted the interval since _latestPlay, so trackUnload does not add
   * that interval a second time.
   */
  private boolean _pauseTracked = false;

  public SZPlayerTracking(ThemedReactContext reactContext) {
    _reactContext = reactContext;
  }

  public void setTrackingId(String trackingId) {
    _channelTrackingId = trackingId;
  }

  public void setSlug(String slug) {
    _channelSlug = slug;
  }

  public void setEnvTrackingId(String envTrackingId) {
    _envTrackingId = envTrackingId;
  }

  public void setPlayType(String playType) {
    _playType = playType;
  }

  public void setReplayDate(String replayDate) {
    _replayDate = replayDate;
  }

  /**
   * Called when a new source is prepared, so timings from earlier sessions are dropped while the
   * config fields are kept.
   */
  public void reset() {
    _firstPlay = -1;
    _latestPlay = -1;
    _totalDuration = 0;
    _pauseTracked = false;
  }

  public void trackPlay() {
    trackEvent("play", -1, -1);
    // Only the first play of a session sets _firstPlay, which trackUnload uses for the wall-clock
    // span. Later plays only move _latestPlay.
    if (_firstPlay == -1) _firstPlay = System.currentTimeMillis();
    _latestPlay = System.currentTimeMillis();
    _pauseTracked = false;
  }

  public void trackPause() {
    long elapsed = System.currentTimeMillis() - _latestPlay;
    // The value is reported in whole seconds. Long division drops the remainder before rounding,
    // so 2500 ms gives 2.
    long viewingTime = Math.round(elapsed / 1000);
    // Total duration is kept in milliseconds
    _totalDuration += elapsed;
    _pauseTracked = true;
    trackEvent(PauseEventName, viewingTime, -1);
  }

  public void trackUnload() {
    if (_firstPlay == -1) return;
    Log.d(TAG, String.format(">>>>>>>> LatestPlay: %d / Now: %d / PauseTracked: %b", _latestPlay, System.currentTimeMillis(), _pauseTracked));
    // An interval that was never closed by a pause is added here. Example: play at 0, pause at
    // 10000, play at 20000 and unload at 25000 adds 5000 to 10000, reporting value 15 and Real
    // Duration 25.
    if (!_pauseTracked) _totalDuration += System.currentTimeMillis() - _latestPlay;
    Log.d(TAG, String.format(">>>>>>>> TotalDuration: %d", Math.round(_totalDuration / 1000)));
    trackEvent("unload", Math.round(_totalDuration / 1000), Math.round((System.currentTimeMillis() - _firstPlay) / 1000));
    // With the marker cleared, further unloads send nothing until a new play.
    _firstPlay = -1;
  }

  private void trackEvent(String name, long value, long realDuration) {
    JSONObject eventData = new JSONObject();
    try {
      eventData.put("label", _channelSlug);
      eventData.put("interaction", false);
      eventData.put("Type", _playType);
      if (_replayDate != null && !_replayDate.isEmpty()) eventData.put("Replay", _replayDate);
      // -1 marks an absent number, so the key is left out of the payload instead of being sent as
      // -1.
      if (value != -1) eventData.put("value", value);
      if (realDuration != -1) eventData.put("Real Duration", realDuration);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Track event in Amplitude
    Amplitude.getInstance().logEvent(String.format("[Video] %s", name), eventData);
    // Track event in GA

    if (!name.equals(PauseEventName)) {
      // Pause events reach Amplitude only. GA gets 0 when the event carries no value.
      trackEventInGA("Video", name, _channelSlug, value == -1 ? 0 : value);
    }
  }

  /**
   * On each call, trackers are created from the shared GoogleAnalytics instance and the same event
   * is sent to the environment property, and also to the channel property when the condition below
   * holds.
   */
  private void trackEventInGA(String cat, String action, String label, long value) {
    GoogleAnalytics analytics = GoogleAnalytics.getInstance(_reactContext);

    // Track event in environment GA
    Tracker seizeTracker = analytics.newTracker(_envTrackingId);
    seizeTracker.setPage(label);
    seizeTracker.send(
      new HitBuilders.EventBuilder()
      .setCategory(cat)
      .setAction(action)
      .setLabel(label)
      .setValue(value)
      .build()
    );

    // Track event for channel
    if (_channelTrackingId != null
      && !_channelTrackingId.isEmpty()
      && _envTrackingId.equals(SeizeTrackingId)
    ) {
      Tracker defaultTracker = analytics.newTracker(_channelTrackingId);
      defaultTracker.setPage(label);
      defaultTracker.send(
        new HitBuilders.EventBuilder()
        .setCategory(cat)
        .setAction(action)
        .setLabel(label)
        .setValue(value)
        .build()
      );
    }
  }
}
