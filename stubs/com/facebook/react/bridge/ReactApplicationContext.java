// Stand-in for React Native (the host that loads this app's native modules and views): the
// application-wide ReactContext that modules get.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context);
  }
}
