// Stand-in for React Native (the host that loads this app's native modules and views): a module of
// the JS side that native code calls through ReactContext.getJSModule.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
