/*
 * Drives SZPlayerView through its props and commands by way of Start.play. Results come from log
 * lines under the SimpleExoPlayer, SZPlayerView and GoogleAnalytics tags, from the window's
 * keep-screen-on flag and from the events that Amplitude stores. Tests that play media first write
 * a temporary HLS playlist. They then wait for the player's prepared line before sending commands,
 * because loading is not finished when the prop setter returns.
 */
package tv.seize.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import tv.seize.app.Player.SZPlayerView;

public class PlayerTest extends Launched {
  private void set(String prop, String value) throws Exception {
    start.play("SZPlayerView", prop, value);
  }

  private void command(String name) throws Exception {
    start.play("SZPlayerView", name, null);
  }

  /** Sets hlsUrl to a playlist of 40 s, or to a live one, and waits until the player has read it. */
  private void load(boolean live) throws Exception {
    File playlist = File.createTempFile("stream", ".m3u8");
    // Two segments of 10 s and 30 s give 40 s. Leaving out the end-list tag makes the playlist
    // live, with no known duration.
    Files.writeString(playlist.toPath(), "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXTINF:30.0,\nb.ts\n" + (live ? "" : "#EXT-X-ENDLIST\n"));
    set("hlsUrl", playlist.getPath());
    // Returns after 5 s even without the line, so a failed load shows up in the assertions that
    // follow.
    awaitLog("SimpleExoPlayer", "prepared");
  }

  /** Waits up to 5 s for a message of the tag that starts with prefix. */
  private static void awaitLog(String tag, String prefix) throws InterruptedException {
    // 500 steps of 10 ms give the 5 s limit; each step also runs the main looper.
    for (int i = 0; i < 500 && log(tag).stream().noneMatch(m -> m.startsWith(prefix)); i++) Start.pass(10);
  }

  private static List<String> log(String tag) {
    return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
  }

  private boolean keepsScreenOn() {
    return (start.controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private static String last(List<String> messages) {
    return messages.get(messages.size() - 1);
  }

  private List<String> events(int count) throws Exception {
    // Each event becomes "type properties", for example "[Video] play {...}", which keeps the
    // comparisons to one string per event.
    return amplitudeEvents(count).stream()
        .map(event -> event.optString("event_type") + " " + event.optJSONObject("event_properties"))
        .collect(Collectors.toList());
  }

  /** Starts Amplitude and sets the tracking props of a channel in the given environment. */
  private void track(String envTrackingId) throws Exception {
    // Amplitude is started before the props are set, so tracked events are stored.
    start.play("SZAmplitude", "initialize", "0123456789abcdef");
    set("slug", "my-channel");
    set("envTrackingId", envTrackingId);
    set("channelTrackingId", "UA-123456789-1");
  }

  @Test
  public void vodPlaysPausesAndStops() throws Exception {
    set("volume", "0.5");
    set("playType", "vod");
    load(false);
    // The 40000 ms duration is the 10 s and 30 s segments added together.
    assertTrue(log("SimpleExoPlayer").containsAll(List.of("volume 0.5", "repeatMode 2", "prepared, duration 40000 ms")));
    // The meter is private, so reflection reads it. A positive estimate shows that loading the
    // local file fed the meter.
    Field meter = SZPlayerView.class.getDeclaredField("_bandwidthMeter");
    meter.setAccessible(true);
    assertTrue(((DefaultBandwidthMeter) meter.get(start.views.get("SZPlayerView"))).getBitrateEstimate() > 0);
    command("play");
    assertTrue(keepsScreenOn());
    Start.pass(1000);
    command("pause");
    // After about 1 s of play, pausing must log a position from 1000 to 1999 ms.
    assertTrue(last(log("SimpleExoPlayer")).matches("playWhenReady false at 1\\d\\d\\d ms"));
    assertFalse(keepsScreenOn());
    command("stop");
    assertEquals("release", last(log("SimpleExoPlayer")));
    // Stopping must also remove the view from MainActivity's registered players, so a later
    // activity pause no longer reaches it.
    Field players = MainActivity.class.getDeclaredField("_players");
    players.setAccessible(true);
    assertTrue(((List<?>) players.get(start.controller.get())).isEmpty());
  }

  @Test
  public void liveNeitherRepeatsNorSeeksBelowZero() throws Exception {
    set("playType", "live");
    load(true);
    // A live stream must not set repeat mode 2, and after forward and back seeks the last seek
    // must be to 0.
    assertFalse(log("SimpleExoPlayer").contains("repeatMode 2"));
    assertTrue(log("SimpleExoPlayer").contains("prepared, duration unknown"));
    command("play");
    Start.pass(1000);
    command("goBackward");
    command("goForward");
    assertEquals("seekTo 0 ms", last(log("SimpleExoPlayer")));
  }

  @Test
  public void unmountingReleasesThePlayer() throws Exception {
    load(false);
    command("play");
    // Unmount drops the view and mounts a fresh one. The dropped player must be released and the
    // screen flag cleared.
    command("unmount");
    assertEquals("release", last(log("SimpleExoPlayer")));
    assertFalse(keepsScreenOn());
  }

  @Test
  public void aUrlClearedToNullCanBeSetAgain() throws Exception {
    set("hlsUrl", null);
    load(false);
    assertTrue(log("SimpleExoPlayer").contains("prepared, duration 40000 ms"));
  }

  @Test
  public void seekKeepsWithinZeroAndDurationLessFiveSeconds() throws Exception {
    // Steps are 15 s, clamped to 0 and to 40000 − 5000. 0 → 15000 → 30000 → 35000, where 45000 is
    // clamped, then back to 20000.
    load(false);
    command("goBackward");
    assertEquals("seekTo 0 ms", last(log("SimpleExoPlayer")));
    for (String expected : List.of("15000", "30000", "35000")) {
      command("goForward");
      assertEquals("seekTo " + expected + " ms", last(log("SimpleExoPlayer")));
    }
    command("goBackward");
    assertEquals("seekTo 20000 ms", last(log("SimpleExoPlayer")));
  }

  @Test
  public void trackingReportsPlayPauseAndUnload() throws Exception {
    track("UA-000000000-0");
    set("playType", "replay");
    set("replayDate", "2026-12-01");
    load(false);
    command("play");
    // Play 2 s and 1 s, so the pause carries value 2, and unload carries value 3 with a Real
    // Duration of 3. Pause sends no hit to Google Analytics.
    Start.pass(2000);
    command("pause");
    command("play");
    Start.pass(1000);
    command("stop");
    String common = "\"label\":\"my-channel\",\"interaction\":false,\"Type\":\"replay\",\"Replay\":\"2026-12-01\"";
    assertEquals(List.of("[Video] play {" + common + "}", "[Video] pause {" + common + ",\"value\":2}",
        "[Video] play {" + common + "}", "[Video] unload {" + common + ",\"value\":3,\"Real Duration\":3}"), events(4));
    String hit = "hit %s page=my-channel {category=Video, action=%s, label=my-channel, value=%d}";
    // Each hit goes to the environment tracker first and then to the channel tracker.
    assertEquals(List.of(String.format(hit, "UA-000000000-0", "play", 0), String.format(hit, "UA-123456789-1", "play", 0),
        String.format(hit, "UA-000000000-0", "play", 0), String.format(hit, "UA-123456789-1", "play", 0),
        String.format(hit, "UA-000000000-0", "unload", 3), String.format(hit, "UA-123456789-1", "unload", 3)),
        log("GoogleAnalytics"));
  }

  @Test
  public void trackingLeavesOutTheChannelTrackerOffTheSeizeEnvironmentAndAnUnsetReplay() throws Exception {
    // With this environment id only one tracker receives the hit. Unset playType gives an empty
    // Type and no Replay key.
    track("UA-999999999-9");
    load(false);
    command("play");
    assertEquals(List.of("hit UA-999999999-9 page=my-channel {category=Video, action=play, label=my-channel, value=0}"),
        log("GoogleAnalytics"));
    assertEquals(List.of("[Video] play {\"label\":\"my-channel\",\"interaction\":false,\"Type\":\"\"}"), events(1));
  }

  @Test
  public void autoPauseUnloadsByCommandAndWhenTheActivityPauses() throws Exception {
    start.play("SZAmplitude", "initialize", "0123456789abcdef");
    load(false);
    command("play");
    // Both the autoPause command and the activity's pause must pause playback and store an unload,
    // so every second event is an unload.
    command("autoPause");
    assertTrue(last(log("SimpleExoPlayer")).startsWith("playWhenReady false"));
    command("play");
    // The activity's pause reaches the player through MainActivity.onPause, which auto pauses each
    // registered player.
    start.controller.pause();
    assertTrue(last(log("SimpleExoPlayer")).startsWith("playWhenReady false"));
    List<String> events = events(4);
    assertTrue(events.get(1).startsWith("[Video] unload") && events.get(3).startsWith("[Video] unload"));
  }

  @Test
  public void anUnreadableUrlReachesOnPlayerError() throws Exception {
    set("hlsUrl", "/no/such/stream.m3u8");
    awaitLog("SZPlayerView", "TYPE_SOURCE");
    // A missing file must reach the player's error handler, which logs the source error type with
    // the path and the system message.
    assertTrue(log("SZPlayerView").contains("TYPE_SOURCE: /no/such/stream.m3u8 (No such file or directory)"));
  }
}
