package tv.seize.app;

import com.amplitude.api.Amplitude;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SZAmplitude extends ReactContextBaseJavaModule {
  public static final String REACT_CLASS = "SZAmplitude";

  public SZAmplitude(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Starts Amplitude with the API key that JavaScript gives, so that SZPlayerTracking's events reach
   * it. Amplitude itself refuses an empty key.
   */
  @ReactMethod
  public void initialize(String apiKey) {
    Amplitude.getInstance().initialize(getReactApplicationContext().getApplicationContext(), apiKey);
  }

  @Override
  public String getName() {
      return REACT_CLASS;
  }
}
