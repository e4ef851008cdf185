// Stand-in for React Native (the host that loads this app's native modules and views): NativeModule.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
