package tv.seize.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SZMail extends ReactContextBaseJavaModule {
  public static final String REACT_CLASS = "SZMail";
  
  public SZMail(ReactApplicationContext reactContext) {
    super(reactContext);
  }
  
  /**
   * Opens the launcher screen of the device's email app. With no email app installed, it only logs
   * the ActivityNotFoundException.
   */
  @ReactMethod
  public void openDefaultClient() {
      // Started from the application context, so the activity needs its own task
      try {
          getReactApplicationContext().startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (ActivityNotFoundException e) {
          Log.e(REACT_CLASS, String.format("No email app: %s", e.getMessage()));
      }
  }
  
  /**
   * JavaScript finds this module by this name.
   */
  @Override
  public String getName() {
      return REACT_CLASS;
  }
}
