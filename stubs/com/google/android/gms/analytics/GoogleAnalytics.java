// Stand-in for Google Analytics (an analytics service, not served whole): hands out trackers whose
// hits go to the log instead of the service.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
  private static final GoogleAnalytics instance = new GoogleAnalytics();

  public static GoogleAnalytics getInstance(Context context) {
    return instance;
  }

  public Tracker newTracker(String trackingId) {
    return new Tracker(trackingId);
  }
}
