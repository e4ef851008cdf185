// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): an HLS source. It
// reads the playlist at its Uri, follows a master playlist to its first variant, and takes the sum
// of #EXTINF as the duration when the playlist ends with #EXT-X-ENDLIST.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class HlsMediaSource implements MediaSource {
  private final Uri playlistUri;
  private final DataSource.Factory dataSourceFactory;

  private HlsMediaSource(Uri playlistUri, DataSource.Factory dataSourceFactory) {
    this.playlistUri = playlistUri;
    this.dataSourceFactory = dataSourceFactory;
  }

  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public HlsMediaSource createMediaSource(Uri playlistUri, Handler eventHandler, Object eventListener) {
      return new HlsMediaSource(playlistUri, dataSourceFactory);
    }
  }

  @Override
  public long load() throws IOException {
    return load(playlistUri.toString());
  }

  private long load(String url) throws IOException {
    String playlist;
    try (InputStream in = dataSourceFactory.createDataSource().open(Uri.parse(url))) {
      playlist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    String[] lines = playlist.trim().split("\\s*\\n\\s*");
    if (!lines[0].equals("#EXTM3U")) throw new IOException("Input does not start with the #EXTM3U header: " + url);
    double seconds = 0;
    for (int i = 1; i < lines.length; i++) {
      if (lines[i].startsWith("#EXT-X-STREAM-INF") && i + 1 < lines.length) {
        return load(URI.create(url).resolve(lines[i + 1]).toString());
      }
      if (lines[i].startsWith("#EXTINF:")) {
        seconds += Double.parseDouble(lines[i].substring(8).split(",")[0]);
      }
    }
    return playlist.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : SimpleExoPlayer.TIME_UNSET;
  }
}
