/*
 * Runs the app's native side without a device. launch builds MainActivity and a React context,
 * puts every module and view manager into one name map and mounts a view for each manager. play
 * then sends each named call to an activity action, a @ReactProp setter, a view command or a
 * @ReactMethod. The run test plays a script line by line, and after each line report prints only
 * what is new. The test classes call launch, play and pass directly; launch must come first,
 * because play looks things up in the maps that launch fills.
 */
package tv.seize.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.amplitude.api.Amplitude;
import com.amplitude.api.StoredEvents;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: does React Native's part under Robolectric. It launches MainActivity, builds the React
 * context, takes SZPackage's modules and view managers by name, creates one view per manager, and
 * plays the script given by -Dscript one line at a time (see README), printing the JS events, the
 * activities started, the permission requests, the Amplitude events and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Drives the activity's lifecycle. Pause, rotation and permission lookups all go through it.
   */
  ActivityController<MainActivity> controller;
  /**
   * Its jsCalls list holds the calls made to JS. report and Launched.jsEvents read from it.
   */
  ReactApplicationContext context;
  /**
   * Holds both native modules and view managers by getName(), so a later entry with the same name
   * replaces an earlier one.
   */
  final Map<String, Object> modules = new HashMap<>();
  final Map<String, View> views = new HashMap<>();
  /**
   * How many JS calls and Amplitude events report has already printed, so each is printed once.
   */
  private int jsCallsShown = 0;
  private int eventsShown = 0;
  /**
   * Compared by identity, so each request is printed once.
   */
  private ShadowActivity.PermissionsRequest requestShown;

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    launch();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
      // Blank lines and lines starting with # are skipped.
      if (line.isBlank() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      // Splits into at most three words, so the value keeps its inner spaces. A missing member
      // becomes "" and a missing value becomes null.
      String[] words = line.trim().split("\\s+", 3);
      try {
        play(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : null);
      } catch (Exception e) {
        // Reflection wraps what a method throws, so the cause is printed, and the script goes on
        // with the next line.
        System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
      }
      report();
    }
  }

  void launch() {
    playDevice();
    // Set before the activity starts, so events stay in the local store that StoredEvents reads.
    Amplitude.getInstance().setOffline(true);
    // setup() takes the activity through create, start and resume.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    context = new ReactApplicationContext(controller.get().getApplication());
    // Resuming the host with the activity lets modules reach the current activity.
    context.onHostResume(controller.get());
    SZPackage reactPackage = new SZPackage();
    for (NativeModule module : reactPackage.createNativeModules(context)) {
      modules.put(module.getName(), module);
    }
    for (ViewManager manager : reactPackage.createViewManagers(context)) {
      modules.put(manager.getName(), manager);
      mount(manager);
    }
  }

  /** Creates the manager's view, as React Native does when its component mounts. */
  private void mount(ViewManager manager) {
    // Each view gets a themed context built from the React context and the activity, as a mounted
    // component would.
    views.put(manager.getName(), manager.createView(new ThemedReactContext(context, controller.get())));
  }

  /** Plays one script line: name, member and value (null when the line has none). */
  void play(String name, String member, String value) throws Exception {
    if (name.equals("wait")) {
      // Passes time in 100 ms steps and reports after each one, so 250 runs three steps, about 300
      // ms.
      for (long waited = 0; waited < Long.parseLong(member); waited += 100) {
        pass(100);
        report();
      }
    } else if (name.equals("MainActivity")) {
      activity(member);
    } else if (modules.get(name) instanceof ViewManager) {
      ViewManager manager = (ViewManager) modules.get(name);
      for (Method method : manager.getClass().getMethods()) {
        ReactProp prop = method.getAnnotation(ReactProp.class);
        if (prop != null && prop.name().equals(member)) {
          // A prop setter takes the view and then the value. A float prop needs a value, since
          // Float.parseFloat(null) throws NullPointerException.
          boolean isFloat = method.getParameterTypes()[1] == float.class;
          method.invoke(manager, views.get(name), isFloat ? (Object) Float.parseFloat(value) : value);
          return;
        }
      }
      // Unmount applies only when no prop has that name. The fresh view it mounts receives the
      // later lines.
      if (member.equals("unmount")) {
        manager.onDropViewInstance(views.get(name));
        mount(manager);
        return;
      }
      Map<String, Integer> commands = manager.getCommandsMap();
      if (!commands.containsKey(member)) throw new IllegalArgumentException("no prop or command " + member);
      // Commands are sent with empty arguments; an unknown name fails with the exception above.
      manager.receiveCommand(views.get(name), commands.get(member), new ReadableArray() { });
    } else if (modules.containsKey(name)) {
      for (Method method : modules.get(name).getClass().getMethods()) {
        if (method.isAnnotationPresent(ReactMethod.class) && method.getName().equals(member)) {
          // The value becomes the method's only argument, or the method is called with none when
          // the line has no value.
          method.invoke(modules.get(name), value == null ? new Object[0] : new Object[] {value});
          return;
        }
      }
      throw new IllegalArgumentException("no method " + member);
    } else {
      throw new IllegalArgumentException("no module or view " + name);
    }
  }

  private void activity(String action) {
    MainActivity activity = controller.get();
    switch (action) {
      case "pause": controller.pause(); break;
      case "resume": controller.resume(); break;
      case "rotate": {
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        // Toggles between portrait and landscape; any other orientation becomes landscape.
        configuration.orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(configuration);
        break;
      }
      case "grant":
      case "deny": {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // grant and deny answer the latest request, so one must have been made.
        if (request == null) throw new IllegalStateException("no permission request");
        // The new array holds zeros, which is PERMISSION_GRANTED, so a grant needs no fill. A
        // denial fills it with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (action.equals("grant")) {
          // A grant also changes the app's permission state, so later permission checks pass.
          shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
          Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The answer comes back as the platform's permission dialog gives it
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The answer is sent through the activity-result path, so
        // MainActivity.onRequestPermissionsResult runs with the request's code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            request.requestCode, Activity.RESULT_OK, answer);
        break;
      }
      default: throw new IllegalArgumentException("no activity action " + action);
    }
  }

  private void report() throws Exception {
    while (jsCallsShown < context.jsCalls.size()) {
      System.out.println("JS: " + context.jsCalls.get(jsCallsShown++));
    }
    Intent intent;
    while ((intent = shadowOf(controller.get().getApplication()).getNextStartedActivity()) != null) {
      // Permission-request intents are left out here, because the request is printed just below.
      if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
        System.out.println("Activity started: " + intent.toUri(0));
      }
    }
    ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
    if (request != null && request != requestShown) {
      requestShown = request;
      System.out.println("Permission request " + request.requestCode + ": " + Arrays.toString(request.requestedPermissions));
    }
    List<JSONObject> events = StoredEvents.all();
    for (; eventsShown < events.size(); eventsShown++) {
      JSONObject event = events.get(eventsShown);
      // Only events stored since the last report are printed, each as type and properties.
      System.out.println("Amplitude: " + event.getString("event_type") + " " + event.getJSONObject("event_properties"));
    }
  }

  /** Lets ms pass for the background threads and, in steps of 10 ms, for the main looper. */
  static void pass(long ms) throws InterruptedException {
    // Sleeps real time in steps of at most 10 ms and moves the main looper on by the time
    // measured, so 25 ms runs about 10, 10 and 5.
    long end = Instant.now().toEpochMilli() + ms;
    for (long last = Instant.now().toEpochMilli(); last < end; ) {
      Thread.sleep(Math.min(10, end - last));
      long now = Instant.now().toEpochMilli();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
    }
  }

  /**
   * Plays the device: a back camera 0 and a front camera 1, with 1280x720 (and 1920x1080 on the
   * back), the torch flash mode and a zoom range.
   */
  static void playDevice() {
    for (int id = 0; id < 2; id++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      // The facing value equals the id: 0 is the back camera and 1 the front one.
      info.facing = id;
      ShadowCamera.addCameraInfo(id, info);
      Camera camera = Camera.open(id);
      Camera.Parameters parameters = camera.getParameters();
      parameters.set("preview-size-values", id == 0 ? "1920x1080,1280x720,640x480" : "1280x720,640x480");
      parameters.set("flash-mode-values", "off,torch");
      parameters.set("flash-mode", "off");
      parameters.set("zoom-supported", "true");
      parameters.set("max-zoom", "30");
      parameters.set("zoom", "0");
      // Each camera is released after setup so the app can open it.
      camera.release();
    }
  }
}
