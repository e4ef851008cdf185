/*
 * Drives the broadcaster view through its props and commands, with the two cameras from
 * Start.playDevice and a loopback socket that accepts the RTMP connection. Each test reads the
 * SZBroadcastEvent strings collected by Launched.jsEvents. init sets the URL and settings, calls
 * initBroadcaster and then grants the permission request, because the tests expect initialisation
 * to happen only after a grant. Stream timing is checked by letting real time pass with
 * Start.pass.
 */
package tv.seize.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.View.MeasureSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

import me.lake.librestreaming.filter.softaudiofilter.BaseSoftAudioFilter;
import tv.seize.app.Broadcaster.SZBroadcasterView;

public class BroadcasterTest extends Launched {
  /**
   * Closing it in close() ends a pending accept with an IOException, which the thread ignores.
   */
  private ServerSocket ingest;
  private SZBroadcasterView view;

  @Before
  public void listen() throws IOException {
    view = (SZBroadcasterView) start.views.get("SZBroadcastView");
    // Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
    // publisher connection.
    ingest = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (Socket client = ingest.accept()) {
        // Reads until the client closes and discards every byte, so whatever the publisher writes
        // is consumed.
        client.getInputStream().transferTo(OutputStream.nullOutputStream());
      } catch (IOException e) {
        // The test has closed the ingest
      }
    }).start();
  }

  @After
  public void close() throws IOException {
    ingest.close();
  }

  private void play(String member, String value) throws Exception {
    start.play("SZBroadcastView", member, value);
  }

  private void init(String settings) throws Exception {
    // The URL carries this test's ingest port, so the publisher connects to the socket that listen
    // opened.
    play("urlWrite", "rtmp://127.0.0.1:" + ingest.getLocalPort() + "/live/key");
    play("broadcasterSettings", settings);
    play("initBroadcaster", null);
    // Answers the permission request that initBroadcaster made. MainActivity initialises the
    // broadcaster only when both results come back granted.
    start.play("MainActivity", "grant", null);
  }

  /**
   * Returns the last count events. It throws IndexOutOfBoundsException when fewer than count
   * events exist.
   */
  private List<String> lastEvents(int count) {
    List<String> events = jsEvents();
    return events.subList(events.size() - count, events.size());
  }

  /**
   * Scans from the newest event, so the latest state of a toggle wins; returns null when no event
   * has the prefix.
   */
  private String lastEvent(String prefix) {
    List<String> events = jsEvents();
    for (int i = events.size() - 1; i >= 0; i--) {
      if (events.get(i).startsWith(prefix)) return events.get(i);
    }
    return null;
  }

  @Test
  public void initRequestsThePermissionsAndInitialisesOnlyOnceGranted() throws Exception {
    play("initBroadcaster", null);
    ShadowActivity.PermissionsRequest request = shadowOf(start.controller.get()).getLastRequestedPermission();
    // The request must use code 99 and list camera then audio. MainActivity checks both results of
    // a two-result answer.
    assertEquals(99, request.requestCode);
    assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
    // A denial must emit nothing. Only a new initBroadcaster followed by a grant gives the three
    // initial events.
    start.play("MainActivity", "deny", null);
    assertEquals(List.of(), jsEvents());
    play("initBroadcaster", null);
    start.play("MainActivity", "grant", null);
    assertEquals(List.of("SZB:TORCH:OK", "SZB:ZOOMMIN:ON", "SZB:ZOOMMAX:OFF"), jsEvents());
  }

  @Test
  public void camerasWithout720pAreRefused() throws Exception {
    // Camera 1 is left with only 640x480, and the first event must then be the error for lacking
    // both 720p and 1080p.
    Camera.open(1).getParameters().set("preview-size-values", "640x480");
    init("1|30|2000|720p");
    assertEquals("SZB:ERR:Neither720pNor1080p", jsEvents().get(0));
    // With 1280x720 restored, a second initBroadcaster succeeds without a new grant, because
    // permission was already granted by init.
    Camera.open(1).getParameters().set("preview-size-values", "1280x720");
    play("initBroadcaster", null);
    assertEquals(List.of("SZB:TORCH:OK", "SZB:ZOOMMIN:ON", "SZB:ZOOMMAX:OFF"), lastEvents(3));
  }

  @Test
  public void settingsReachTheConfigAndThePreviewKeepsTheVideoAspect() throws Exception {
    init("1|60|2000|480p");
    assertEquals(60, view._publishConfig.getVideoFPS());
    // The settings value 2000 reaches the config as 2000 × 1024 = 2048000.
    assertEquals(2048000, view._publishConfig.getBitRate());
    // AT_MOST 800 both ways. 480p gives 800x600, which is 800 / (4/3). 720p gives 800x450, which
    // is 800 / (16/9).
    int spec = MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST);
    view._view.measure(spec, spec);
    assertEquals(List.of(800, 600), List.of(view._view.getMeasuredWidth(), view._view.getMeasuredHeight()));
    // Null settings must not fail or leave stale values, since the 720p settings that follow still
    // change the preview.
    play("broadcasterSettings", null);
    play("broadcasterSettings", "1|60|2000|720p");
    view._view.measure(spec, spec);
    assertEquals(List.of(800, 450), List.of(view._view.getMeasuredWidth(), view._view.getMeasuredHeight()));
  }

  @Test
  public void previewFollowsTheSurfaceAndRotationResetsTheOrientation() throws Exception {
    init("1|30|2000|720p");
    ShadowCamera camera = shadowOf(view._publisher.getCamera());
    // The listener is called directly with a null texture, so preview must start and stop on these
    // callbacks alone.
    view._view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 1280, 720);
    assertTrue(camera.isPreviewing());
    view._view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
    assertFalse(camera.isPreviewing());
    // Clearing the log first means the count includes only the message from the rotation and the
    // one from resetUI.
    ShadowLog.clear();
    start.play("MainActivity", "rotate", null);
    play("resetUI", null);
    assertEquals(2, ShadowLog.getLogsForTag("SZBroadcasterView").stream().filter(l -> l.msg.equals("Setting new orientation...")).count());
  }

  @Test
  public void startStreamsAtTheSettingsRateUntilStopped() throws Exception {
    init("1|30|1000|720p");
    play("start", null);
    // 2.5 s lets the stream connect and the watcher report. The next check's skip(3) drops the
    // three initialisation events.
    Start.pass(2500);
    // The watcher's first report may come before the delayed SZB:START on a slow machine
    assertEquals(List.of("SZB:CONNECT", "SZB:START"), jsEvents().stream().skip(3)
        .filter(e -> !e.startsWith("SZB:BITRATE") && !e.startsWith("SZB:FPS")).collect(Collectors.toList()));
    // substring(13) drops the 13 characters of "SZB:BITRATE::". The 1000 setting should report
    // near 1000 × 1024 = 1024000, within 150000.
    assertEquals(1024000, Integer.parseInt(lastEvent("SZB:BITRATE::").substring(13)), 150000);
    assertEquals(30, Double.parseDouble(lastEvent("SZB:FPS:").substring(8)), 4);
    play("stop", null);
    // After stop, the newest event must be SZB:STOP. A further 1.2 s with no new events shows that
    // nothing keeps reporting.
    Start.pass(1200);
    int events = jsEvents().size();
    assertEquals("SZB:STOP", jsEvents().get(events - 1));
    Start.pass(1200);
    assertEquals(events, jsEvents().size());
  }

  @Test
  public void aClosedPortFailsTheConnectionAndStops() throws Exception {
    // With the port closed before init, connecting fails. The events after the three initial ones
    // must be connect, failure and stop, in that order.
    ingest.close();
    init("1|30|2000|720p");
    play("start", null);
    Start.pass(500);
    assertEquals(List.of("SZB:CONNECT", "SZB:CONNECTIONFAILED", "SZB:STOP"), jsEvents().subList(3, 6));
    assertFalse(view._isStarted);
  }

  @Test
  public void cameraControlsReachTheCamera() throws Exception {
    init("1|30|2000|720p");
    play("toggleTorch", null);
    // The first toggle sets torch mode on the camera itself; the second must emit OFF after ON.
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, view._publisher.getCamera().getParameters().getFlashMode());
    play("toggleTorch", null);
    assertEquals(List.of("SZB:TORCH:ON", "SZB:TORCH:OFF"), jsEvents().subList(3, 5));
    // Eleven zoom steps must reach the maximum and leave the zoom at least 27 of the 30 that
    // playDevice allows. Eleven steps back must return it to exactly 0.
    for (int i = 0; i < 11; i++) play("zoomIn", null);
    assertEquals("SZB:ZOOMMAX:ON", lastEvent("SZB:ZOOMMAX"));
    assertTrue(view._publisher.getCamera().getParameters().getZoom() >= 27);
    for (int i = 0; i < 11; i++) play("zoomOut", null);
    assertEquals("SZB:ZOOMMIN:ON", lastEvent("SZB:ZOOMMIN"));
    assertEquals(0, view._publisher.getCamera().getParameters().getZoom());
    play("switchCamera", null);
    // Switching opens camera 1 and must repeat the three initial events for the new camera.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    assertEquals(List.of("SZB:TORCH:OK", "SZB:ZOOMMIN:ON", "SZB:ZOOMMAX:OFF"), lastEvents(3));
  }

  @Test
  public void muteZeroesThePcmThatPassesTheFilterAndUnmuteLeavesIt() throws Exception {
    init("1|30|2000|720p");
    for (String state : List.of("ON", "OFF")) {
      play("toggleMute", null);
      assertEquals("SZB:MUTE:" + state, lastEvent("SZB:MUTE"));
      byte[] pcm = {0x34, 0x12, (byte) 0xcc, (byte) 0xed};
      BaseSoftAudioFilter filter = view._publisher.acquireSoftAudioFilter();
      // SIZE is set to the buffer length, and the same array is passed as input and output. Muted,
      // it must come back all zero; unmuted, it must be unchanged.
      filter.SIZE = pcm.length;
      filter.onFrame(pcm, pcm, 0, 0);
      view._publisher.releaseSoftAudioFilter();
      byte[] expected = state.equals("ON") ? new byte[4] : new byte[] {0x34, 0x12, (byte) 0xcc, (byte) 0xed};
      assertArrayEquals(expected, pcm);
    }
  }

  @Test
  public void disposeRemovesThePreviewAndReleasesTheCamera() throws Exception {
    init("1|30|2000|720p");
    Camera camera = view._publisher.getCamera();
    play("start", null);
    play("disposeBroadcaster", null);
    // Disposing must remove the preview child, drop the publisher and release the camera even
    // while a stream is running.
    assertEquals(0, view.getChildCount());
    assertNull(view._publisher);
    assertTrue(shadowOf(camera).isReleased());
    // No FPS watcher of the disposed stream is left: a new stream reports once a second
    play("initBroadcaster", null);
    play("start", null);
    int events = jsEvents().size();
    Start.pass(1500);
    // Over 1.5 s a single watcher reports once. A second BITRATE event would mean the disposed
    // stream's watcher is still running.
    assertEquals(1, jsEvents().stream().skip(events).filter(e -> e.startsWith("SZB:BITRATE")).count());
  }
}
