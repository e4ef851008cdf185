// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): reads files, and http
// and https with the given user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.FileInputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultDataSourceFactory implements DataSource.Factory {
  private final String userAgent;

  public DefaultDataSourceFactory(Context context, String userAgent) {
    this.userAgent = userAgent;
  }

  @Override
  public DataSource createDataSource() {
    return uri -> {
      if (uri.getScheme() == null || uri.getScheme().equals("file")) return new FileInputStream(uri.getPath());
      URLConnection connection = new URL(uri.toString()).openConnection();
      connection.setRequestProperty("User-Agent", userAgent);
      return connection.getInputStream();
    };
  }
}
