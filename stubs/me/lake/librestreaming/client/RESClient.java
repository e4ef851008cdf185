// Stand-in for librestreaming (camera capture, encoder and RTMP publisher; not served): the client.
// It drives android.hardware.Camera and sends to the host and port of the rtmp address over TCP,
// but it neither encodes nor speaks RTMP: each frame is bitRate/8/FPS bytes, led by a 16-bit PCM
// tone that has passed the soft audio filter. Listener calls come on the main thread.
package me.lake.librestreaming.client;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.ReentrantLock;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.filter.softaudiofilter.BaseSoftAudioFilter;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;

public class RESClient {
  private static final String TAG = "RESClient";
  private static final int WRITE_ERROR = 1;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final ReentrantLock softAudioFilterLock = new ReentrantLock();
  // Time (ms) and size of each frame written in the last second
  private final Deque<long[]> sentFrames = new ArrayDeque<>();
  private RESConfig config;
  private Size videoSize;
  private Camera camera;
  private int cameraId;
  private SurfaceTexture previewTexture;
  private RESConnectionListener connectionListener;
  private RESVideoChangeListener videoChangeListener;
  private BaseSoftAudioFilter softAudioFilter;
  private volatile Socket socket;

  public boolean prepare(RESConfig config) {
    this.config = config;
    try {
      if (camera == null) {
        cameraId = config.getDefaultCamera();
        camera = Camera.open(cameraId);
      }
    } catch (RuntimeException e) {
      Log.e(TAG, "Camera " + config.getDefaultCamera() + " can't be opened: " + e.getMessage());
      return false;
    }
    Size size = config.getTargetVideoSize();
    if (videoSize != null && videoChangeListener != null
        && (size.getWidth() != videoSize.getWidth() || size.getHeight() != videoSize.getHeight())) {
      videoChangeListener.onVideoSizeChanged(size.getWidth(), size.getHeight());
    }
    videoSize = size;
    return true;
  }

  public Size getVideoSize() {
    return videoSize;
  }

  public void setConnectionListener(RESConnectionListener connectionListener) {
    this.connectionListener = connectionListener;
  }

  public void setVideoChangeListener(RESVideoChangeListener videoChangeListener) {
    this.videoChangeListener = videoChangeListener;
  }

  public void setSoftAudioFilter(BaseSoftAudioFilter softAudioFilter) {
    softAudioFilterLock.lock();
    this.softAudioFilter = softAudioFilter;
    softAudioFilterLock.unlock();
  }

  /** Holds the filter for the caller until releaseSoftAudioFilter. */
  public BaseSoftAudioFilter acquireSoftAudioFilter() {
    softAudioFilterLock.lock();
    return softAudioFilter;
  }

  public void releaseSoftAudioFilter() {
    softAudioFilterLock.unlock();
  }

  public void startStreaming() {
    Socket s = new Socket();
    socket = s;
    String rtmpAddr = config.getRtmpAddr();
    int fps = config.getVideoFPS();
    // Every frame has the same size, so the stream runs at the configured bit rate whatever the
    // picture, unlike an encoder's output. For example, 1000000 bit/s at 25 fps gives 1000000 / 8
    // / 25 = 5000-byte frames, and getAVSpeed settles near 125000.
    byte[] frame = new byte[config.getBitRate() / 8 / fps];
    new Thread(() -> {
      try {
        URI uri = URI.create(rtmpAddr);
        s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
      } catch (Exception e) {
        Log.e(TAG, "Connection to " + rtmpAddr + " failed: " + e);
        if (socket == s) mainHandler.post(() -> connectionListener.onOpenConnectionResult(1));
        return;
      }
      mainHandler.post(() -> connectionListener.onOpenConnectionResult(0));
      byte[] pcm = new byte[Math.min(2048, frame.length) & ~1];
      long start = now();
      try (OutputStream out = s.getOutputStream()) {
        for (int frameNum = 0; socket == s; frameNum++) {
          // A 440 Hz tone at 44.1 kHz stands for the microphone
          for (int i = 0; i < pcm.length; i += 2) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frameNum * pcm.length + i) / 2 / 44100));
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
          }
          softAudioFilterLock.lock();
          try {
            if (softAudioFilter != null) {
              softAudioFilter.SIZE = pcm.length;
              softAudioFilter.onFrame(pcm, pcm, now() - start, frameNum);
            }
          } finally {
            softAudioFilterLock.unlock();
          }
          System.arraycopy(pcm, 0, frame, 0, pcm.length);
          out.write(frame);
          long now = now();
          synchronized (sentFrames) {
            sentFrames.addLast(new long[] {now, frame.length});
          }
          Thread.sleep(Math.max(0, start + (frameNum + 1) * 1000L / fps - now));
        }
      } catch (IOException | InterruptedException e) {
        if (socket == s) {
          Log.e(TAG, "Write failed: " + e);
          mainHandler.post(() -> connectionListener.onWriteError(WRITE_ERROR));
        }
      }
    }, "RESClient:Sender").start();
  }

  public void stopStreaming() {
    closeSocket();
    mainHandler.post(() -> connectionListener.onCloseConnectionResult(0));
  }

  private void closeSocket() {
    Socket s = socket;
    socket = null;
    try {
      if (s != null) s.close();
    } catch (IOException e) {
      Log.e(TAG, "Close failed: " + e);
    }
  }

  public void destroy() {
    closeSocket();
    if (camera != null) {
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  /** Bytes written in the last second. */
  public int getAVSpeed() {
    int bytes = 0;
    for (long[] sent : lastSecond()) bytes += sent[1];
    return bytes;
  }

  /** Frames written in the last second. */
  public float getSendFrameRate() {
    return lastSecond().size();
  }

  // Sending runs in real time; the wall clock is read through java.time.
  private static long now() {
    return Instant.now().toEpochMilli();
  }

  private Deque<long[]> lastSecond() {
    synchronized (sentFrames) {
      long now = now();
      while (!sentFrames.isEmpty() && sentFrames.peekFirst()[0] <= now - 1000) sentFrames.removeFirst();
      return new ArrayDeque<>(sentFrames);
    }
  }

  public void swapCamera() {
    camera.stopPreview();
    camera.release();
    cameraId = cameraId == 0 ? 1 : 0;
    camera = Camera.open(cameraId);
    if (previewTexture != null) startPreview(previewTexture, 0, 0);
  }

  public void toggleFlashLight() {
    Camera.Parameters parameters = camera.getParameters();
    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
        ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
    camera.setParameters(parameters);
  }

  /** percent runs from 0 to 1 and is that share of the camera's max zoom. */
  public void setZoomByPercent(float percent) {
    Camera.Parameters parameters = camera.getParameters();
    parameters.setZoom((int) (percent * parameters.getMaxZoom()));
    camera.setParameters(parameters);
  }

  public Camera getCamera() {
    return camera;
  }

  public void startPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
    previewTexture = surfaceTexture;
    try {
      camera.setPreviewTexture(surfaceTexture);
    } catch (IOException e) {
      Log.e(TAG, "Preview failed: " + e);
      return;
    }
    camera.startPreview();
  }

  /** The camera's frames are not drawn here, so a new size of the preview changes nothing. */
  public void updatePreview(int visualWidth, int visualHeight) {
  }

  public void stopPreview(boolean releaseTexture) {
    camera.stopPreview();
    if (releaseTexture && previewTexture != null) previewTexture.release();
    previewTexture = null;
  }
}
