// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): reads files, and http
// and https with the given user agent, and tells the listener of each transfer.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultDataSourceFactory implements DataSource.Factory {
  private final String userAgent;
  private final TransferListener<? super DataSource> listener;

  public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
    this.userAgent = userAgent;
    this.listener = listener;
  }

  @Override
  public DataSource createDataSource() {
    return new DataSource() {
      @Override
      public InputStream open(Uri uri) throws IOException {
        InputStream in;
        // Only a file Uri or one with no scheme is read from disk. Every other scheme goes through
        // URLConnection, content and asset included, unlike ExoPlayer's DefaultDataSource, which
        // reads those through the Context that this stub ignores.
        if (uri.getScheme() == null || uri.getScheme().equals("file")) {
          in = new FileInputStream(uri.getPath());
        } else {
          URLConnection connection = new URL(uri.toString()).openConnection();
          connection.setRequestProperty("User-Agent", userAgent);
          in = connection.getInputStream();
        }
        DataSource source = this;
        listener.onTransferStart(source);
        return new FilterInputStream(in) {
          @Override
          public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0) listener.onBytesTransferred(source, read);
            return read;
          }

          @Override
          public void close() throws IOException {
            super.close();
            listener.onTransferEnd(source);
          }
        };
      }
    };
  }
}
