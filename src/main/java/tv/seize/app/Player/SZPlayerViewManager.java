/*
 * Exposes SZPlayerView to React Native under the name in REACT_CLASS. One view is created per
 * mounted component, each prop setter forwards its value to that view, and JavaScript command
 * names are mapped to integer ids and dispatched to the view's play, pause, seek and stop methods.
 * When a view is dropped, its player is released through the same path as the stop command.
 */
package tv.seize.app.Player;

import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class SZPlayerViewManager extends SimpleViewManager<SZPlayerView> {

  public static final String REACT_CLASS = "SZPlayerView";

  private SZPlayerView _view = null;

  // REACT INTERNALS

  @Override
  public String getName() {
    // React Native matches this manager by the returned name, and the JavaScript component must
    // use the same name.
    return REACT_CLASS;
  }

  @Override
  protected SZPlayerView createViewInstance(ThemedReactContext reactContext) {
    // Each mounted component gets its own view and therefore its own player.
    return new SZPlayerView(reactContext);
  }

  // The component unmounts: its player is released as by the stop command
  @Override
  public void onDropViewInstance(SZPlayerView view) {
    super.onDropViewInstance(view);
    // stopPlayer does nothing when no URL ever built a player.
    view.stopPlayer();
  }

  // MIRROR SZPlayerView public methods

  @ReactProp(name = "hlsUrl")
  public void setHlsUrl(SZPlayerView view, String hlsUrl) {
    // Props are forwarded unchanged. Handling of a repeated or null value happens in SZPlayerView.
    view.setHlsUrl(hlsUrl);
  }

  @ReactProp(name = "slug")
  public void setSlug(SZPlayerView view, String slug) {
    view.setSlug(slug);
  }

  /**
   * The JavaScript prop channelTrackingId arrives through this method despite its GA name.
   */
  @ReactProp(name = "channelTrackingId")
  public void setGaTrackingId(SZPlayerView view, String channelTrackingId) {
    view.setChannelTrackingId(channelTrackingId);
  }

  @ReactProp(name = "envTrackingId")
  public void setEnvTrackingId(SZPlayerView view, String envTrackingId) {
    view.setEnvTrackingId(envTrackingId);
  }

  @ReactProp(name = "playType")
  public void setPlayType(SZPlayerView view, String playType) {
    view.setPlayType(playType);
  }

  @ReactProp(name = "replayDate")
  public void setReplayDate(SZPlayerView view, String replayDate) {
    view.setReplayDate(replayDate);
  }

  @ReactProp(name = "volume")
  public void setVolume(SZPlayerView view, float volume) {
    // A float prop that is applied straight to the player volume when a player exists.
    view.setVolume(volume);
  }

  // INTERNAL MISC MIRROR RN COMMANDS

  private static final int STOP_PLAYER = 1;
  private static final int AUTO_PAUSE_PLAYER = 2;
  private static final int PLAY_PLAYER = 3;
  private static final int PAUSE_PLAYER = 4;
  private static final int GO_FORWARD = 5;
  private static final int GO_BACKWARD = 6;

  @Override
  public Map<String, Integer> getCommandsMap() {
    Log.d("React", " View manager getCommandsMap:");

    // JavaScript dispatches commands by these names. The ids must match the cases in
    // receiveCommand.
    return MapBuilder.of(
      "stop", STOP_PLAYER,
      "autoPause", AUTO_PAUSE_PLAYER,
      "play", PLAY_PLAYER,
      "pause", PAUSE_PLAYER,
      "goForward", GO_FORWARD,
      "goBackward", GO_BACKWARD
    );
  }

  @Override
  public void receiveCommand(
    SZPlayerView view,
    int commandType,
    @Nullable ReadableArray args
  ) {
    Assertions.assertNotNull(view);
    // args must be present even though no command reads them.
    Assertions.assertNotNull(args);

    switch (commandType) {
      case STOP_PLAYER: {
        view.stopPlayer();
        return;
      }
      case AUTO_PAUSE_PLAYER: {
        view.autoPausePlayer();
        return;
      }
      case PLAY_PLAYER: {
        view.playPlayer();
        return;
      }
      case PAUSE_PLAYER: {
        view.pausePlayer();
        return;
      }
      case GO_FORWARD: {
        view.goForward();
        return;
      }
      case GO_BACKWARD: {
        view.goBackward();
        return;
      }
      // An id that is not listed throws, so a command added to getCommandsMap also needs a case
      // here.
      default:
        throw new IllegalArgumentException(String.format(
          "Unsupported command %d received by %s.",
          commandType,
          getClass().getSimpleName())
        );
    }
  }
}
