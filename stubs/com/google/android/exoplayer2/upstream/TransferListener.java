// Stand-in for ExoPlayer 2.7 (a player; the versions served lack this API): hears of each transfer
// that a data source makes.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
  void onTransferStart(S source);

  void onBytesTransferred(S source, int bytesTransferred);

  void onTransferEnd(S source);
}
