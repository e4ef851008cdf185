// Stand-in for React Native (the host that loads this app's native modules and views): the context
// that joins native code to the JS side. Each call that native code makes on a JS module is kept in
// jsCalls, in order, as "Module.method [arguments]", for the host to print and for tests to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {
  public final List<String> jsCalls = Collections.synchronizedList(new ArrayList<String>());
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> module) {
    return module.cast(Proxy.newProxyInstance(module.getClassLoader(), new Class<?>[] {module},
        (proxy, method, args) -> {
          jsCalls.add(module.getSimpleName() + "." + method.getName() + " " + Arrays.toString(args));
          return null;
        }));
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }
}
