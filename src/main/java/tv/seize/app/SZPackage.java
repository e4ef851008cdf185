/*
 * Supplies React Native with this app's native bridge modules, each built around the given
 * context, and two view managers that JavaScript can render as native views.
 */
package tv.seize.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

import tv.seize.app.Broadcaster.SZBroadcasterViewManager;
import tv.seize.app.Player.SZPlayerViewManager;

public class SZPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds new module instances tied to the given context, returned as a fixed-size
    // list.
    return Arrays.<NativeModule>asList(
      new SZMail(reactContext),
      new SZAmplitude(reactContext),
      new SZOpen(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Unlike the modules, the view managers are built without the context.
    return Arrays.<ViewManager>asList(
      new SZPlayerViewManager(),
      new SZBroadcasterViewManager()
    );
  }
}
