/*
 * Exposes to JavaScript, through React Native, one method that opens the system app-details
 * settings screen for this app.
 */
package tv.seize.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SZOpen extends ReactContextBaseJavaModule {
  public static final String REACT_CLASS = "SZOpen";

  public SZOpen(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void settings() {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // A package: URI carrying this app's package name selects whose details screen the system
    // shows.
    Uri uri = Uri.fromParts("package", getReactApplicationContext().getPackageName(), null);
    intent.setData(uri);
    // Started from the application context rather than an activity, so the settings activity needs
    // its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getReactApplicationContext().startActivity(intent);
  }

  @Override
  public String getName() {
      return REACT_CLASS;
  }
}
