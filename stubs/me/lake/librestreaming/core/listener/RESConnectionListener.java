// Stand-in for librestreaming (camera capture, encoder and RTMP publisher; not served): hears how the
// connection to the ingest server goes; 0 is success.
package me.lake.librestreaming.core.listener;

public interface RESConnectionListener {
  void onOpenConnectionResult(int result);

  void onWriteError(int error);

  void onCloseConnectionResult(int result);
}
