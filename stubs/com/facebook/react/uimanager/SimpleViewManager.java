// Stand-in for React Native (the host that loads this app's native modules and views): a
// ViewManager for a view without children of its own in JS.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
