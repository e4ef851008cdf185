package tv.seize.app;

import com.amplitude.api.StoredEvents;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import tv.seize.app.Broadcaster.SZBroadcasterView;
import tv.seize.app.Broadcaster.SZBroadcasterViewManager;

/** Each test starts the app as the start does, in a fresh process as far as statics go. */
@RunWith(RobolectricTestRunner.class)
public abstract class Launched {
  final Start start = new Start();

  @Before
  public void launch() {
    StoredEvents.forget();
    SZBroadcasterViewManager.instance = null;
    SZBroadcasterView.instance = null;
    start.launch();
  }

  /** The events that Amplitude has taken, once there are count of them or 5 s have passed. */
  List<JSONObject> amplitudeEvents(int count) throws Exception {
    for (int i = 0; i < 500 && StoredEvents.all().size() < count; i++) Start.pass(10);
    return StoredEvents.all();
  }

  /** The strings sent to JS on the SZBroadcastEvent channel. */
  List<String> jsEvents() {
    synchronized (start.context.jsCalls) {
      return start.context.jsCalls.stream()
          .map(call -> call.replaceFirst("^RCTDeviceEventEmitter.emit \\[SZBroadcastEvent, (.*)]$", "$1"))
          .collect(Collectors.toList());
    }
  }
}
