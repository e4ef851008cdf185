// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): reads the data at a
// Uri.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
  InputStream open(Uri uri) throws IOException;

  interface Factory {
    DataSource createDataSource();
  }
}
