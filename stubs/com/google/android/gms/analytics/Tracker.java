// Stand-in for Google Analytics (an analytics service, not served whole): send writes each hit,
// with the tracker id, the page and the hit's fields, to the log under the tag "GoogleAnalytics".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
  private final String trackingId;
  private String page;

  Tracker(String trackingId) {
    this.trackingId = trackingId;
  }

  public void setPage(String page) {
    this.page = page;
  }

  public void send(Map<String, String> hit) {
    Log.i("GoogleAnalytics", String.format("hit %s page=%s %s", trackingId, page, hit));
  }
}
