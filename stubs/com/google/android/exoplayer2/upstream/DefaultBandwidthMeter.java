// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): measures the bandwidth
// of the transfers that it hears of, for track selection, which has nothing to select here.
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

public final class DefaultBandwidthMeter implements TransferListener<Object> {
  public static final long NO_ESTIMATE = -1;
  private long bytes;
  private long elapsedMs;
  private long startMs;

  public synchronized long getBitrateEstimate() {
    return bytes == 0 ? NO_ESTIMATE : bytes * 8000 / Math.max(1, elapsedMs);
  }

  @Override
  public synchronized void onTransferStart(Object source) {
    startMs = SystemClock.elapsedRealtime();
  }

  @Override
  public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
    bytes += bytesTransferred;
  }

  @Override
  public synchronized void onTransferEnd(Object source) {
    elapsedMs += SystemClock.elapsedRealtime() - startMs;
  }
}
