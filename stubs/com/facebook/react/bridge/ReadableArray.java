// Stand-in for React Native (the host that loads this app's native modules and views): the
// arguments of a view command. The app reads none of them.
package com.facebook.react.bridge;

public interface ReadableArray {
}
