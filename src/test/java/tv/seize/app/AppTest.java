/*
 * Checks what the JS side sees of the app through the Start harness, which Launched runs before
 * each test. The package must expose its modules and views by name, Mail and Open must start the
 * right activities, Amplitude must store events only after JS starts it, and both view managers
 * must reject unknown command ids.
 */
package tv.seize.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.amplitude.api.Amplitude;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

import tv.seize.app.Broadcaster.SZBroadcasterView;
import tv.seize.app.Player.SZPlayerView;

public class AppTest extends Launched {
  @Test
  public void packageHandsTheJsSideItsModulesAndViewsByName() {
    // The set must match exactly, so adding or renaming a module or view manager in the package
    // fails this check.
    assertEquals(Set.of("SZMail", "SZOpen", "SZAmplitude", "SZPlayerView", "SZBroadcastView"), start.modules.keySet());
    assertTrue(start.views.get("SZPlayerView") instanceof SZPlayerView);
    assertTrue(start.views.get("SZBroadcastView") instanceof SZBroadcasterView);
  }

  @Test
  public void mailStartsTheEmailAppsMainActivityInANewTask() throws Exception {
    start.play("SZMail", "openDefaultClient", null);
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, intent.getAction());
    assertTrue(intent.getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // With no email app, nothing starts and nothing is thrown to JS
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With checkActivities(true) the shadow application refuses an intent that no installed
    // activity matches, so this call passes only if openDefaultClient handles that failure itself.
    start.play("SZMail", "openDefaultClient", null);
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void openStartsThisAppsDetailsSettings() throws Exception {
    start.play("SZOpen", "settings", null);
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    // The data is a package URI that names this app's own id, so Settings opens the details page
    // of this app.
    assertEquals("package:tv.seize.app", intent.getDataString());
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void amplitudeTakesEventsOnceStartedWithTheKeyFromJs() throws Exception {
    // An event logged before initialize must not be stored. amplitudeEvents(1) stops waiting at
    // the first stored event, so a stored "before" would fail the type check below.
    Amplitude.getInstance().logEvent("before");
    start.play("SZAmplitude", "initialize", "0123456789abcdef");
    Amplitude.getInstance().logEvent("after");
    List<JSONObject> events = amplitudeEvents(1);
    assertEquals(1, events.size());
    assertEquals("after", events.get(0).getString("event_type"));
  }

  @Test
  public void eachViewManagerThrowsOnACommandIdThatItsMapLacks() {
    for (String name : List.of("SZPlayerView", "SZBroadcastView")) {
      // Each manager gets its own view from start.views, so the expected IllegalArgumentException
      // comes from the command id and not from a view of the wrong type.
      ViewManager manager = (ViewManager) start.modules.get(name);
      assertThrows(IllegalArgumentException.class,
          () -> manager.receiveCommand(start.views.get(name), 99, new ReadableArray() { }));
    }
  }
}
