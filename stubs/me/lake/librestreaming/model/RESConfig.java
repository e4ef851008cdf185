// Stand-in for librestreaming (camera capture, encoder and RTMP publisher; not served): the
// settings of a stream. Filter mode, rendering mode, GOP and the camera direction modes change
// nothing here: the stand-in neither renders nor encodes.
package me.lake.librestreaming.model;

public class RESConfig {
  private Size targetVideoSize;
  private int bitRate;
  private int videoFPS;
  private int defaultCamera;
  private String rtmpAddr;

  public static RESConfig obtain() {
    return new RESConfig();
  }

  public void setFilterMode(int filterMode) {
  }

  public void setRenderingMode(int renderingMode) {
  }

  public void setVideoGOP(int videoGOP) {
  }

  public void setFrontCameraDirectionMode(int frontCameraDirectionMode) {
  }

  public void setBackCameraDirectionMode(int backCameraDirectionMode) {
  }

  public Size getTargetVideoSize() {
    return targetVideoSize;
  }

  public void setTargetVideoSize(Size targetVideoSize) {
    this.targetVideoSize = targetVideoSize;
  }

  public int getBitRate() {
    return bitRate;
  }

  public void setBitRate(int bitRate) {
    this.bitRate = bitRate;
  }

  public int getVideoFPS() {
    return videoFPS;
  }

  public void setVideoFPS(int videoFPS) {
    this.videoFPS = videoFPS;
  }

  public int getDefaultCamera() {
    return defaultCamera;
  }

  public void setDefaultCamera(int defaultCamera) {
    this.defaultCamera = defaultCamera;
  }

  public String getRtmpAddr() {
    return rtmpAddr;
  }

  public void setRtmpAddr(String rtmpAddr) {
    this.rtmpAddr = rtmpAddr;
  }
}
