package tv.seize.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import tv.seize.app.Broadcaster.SZBroadcasterView;
import tv.seize.app.Broadcaster.SZBroadcasterViewManager;
import tv.seize.app.Player.SZPlayerView;

/**
 * Hosts the JS app. Keeps the players that SZPlayerView registers, so that each one is auto paused
 * when the activity pauses, and hands camera permission results and orientation changes on to the
 * broadcaster.
 */
public class MainActivity extends Activity {
  private final List<SZPlayerView> _players = new ArrayList<>();

  public void registerPlayer(SZPlayerView player) {
    _players.add(player);
  }

  public void unregisterPlayer(SZPlayerView player) {
    _players.remove(player);
  }

  @Override
  protected void onPause() {
    super.onPause();
    for (SZPlayerView player : _players) {
      player.autoPausePlayer();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == SZBroadcasterView.CAMERA_PERMISSION_REQUEST
        && grantResults.length == 2
        && grantResults[0] == PackageManager.PERMISSION_GRANTED
        && grantResults[1] == PackageManager.PERMISSION_GRANTED
        && SZBroadcasterViewManager.instance != null) {
      SZBroadcasterViewManager.instance.init();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    SZBroadcasterView.setOrientation();
  }
}
