// For the start and the tests: reads the events that Amplitude has stored on this machine (it is
// kept offline, so it sends none), and forgets the client so that the next one starts anew.
package com.amplitude.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class StoredEvents {
  public static List<JSONObject> all() throws JSONException {
    DatabaseHelper dbHelper = AmplitudeClient.getInstance().dbHelper;
    return dbHelper == null ? List.of() : dbHelper.getEvents(-1, -1);
  }

  public static void forget() {
    AmplitudeClient.instance = new AmplitudeClient();
    DatabaseHelper.instance = null;
  }
}
