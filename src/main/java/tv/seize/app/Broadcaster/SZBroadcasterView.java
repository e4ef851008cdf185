/*
 * A React Native camera view that wraps an RESClient to preview and push an RTMP stream, and
 * reports every state change to JS as a string on the "SZBroadcastEvent" device event. Setup runs
 * initBroadcaster (permission check) → static init → pInit → initPublisher →
 * initConfig/applySettings, which builds an RESConfig, prepares the client and attaches a texture
 * view. The preview starts once that view's surface texture becomes available. start and stop
 * drive streaming and a one-second Timer that reports bitrate and FPS, while the connection
 * callbacks keep _isStarted in step. The static instance field points at the most recently
 * constructed view, and the static, delayed-event and timer paths all go through it.
 * deletePublisher tears down the timer, client and view so that a later init rebuilds them.
 */
package tv.seize.app.Broadcaster;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.lake.librestreaming.client.RESClient;
import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESVideoChangeListener;
import me.lake.librestreaming.filter.softaudiofilter.BaseSoftAudioFilter;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;

public class SZBroadcasterView extends FrameLayout implements RESConnectionListener,
		TextureView.SurfaceTextureListener, RESVideoChangeListener {

    /**
     * Request code passed to requestPermissions when camera or microphone access is not yet
     * granted.
     */
    public static final int CAMERA_PERMISSION_REQUEST = 99;
	private static final String TAG = "SZBroadcasterView";
	/**
	 * Not final: applySettings overwrites it with 1024 × the kbps field of the settings string,
	 * e.g. "2000" gives 2,048,000. Being static, the value carries over to any later instance.
	 */
	private static int maxVideoBitrate = 2621440;
	private static final int minVideoBitrate = 262144;

	public RESClient _publisher = null;
	public AspectTextureView _view = null;
	public RESConfig _publishConfig = null;
	/**
	 * Set by every constructor call and never cleared here, so code running through it must also
	 * check _view, which deletePublisher nulls.
	 */
	public static SZBroadcasterView instance = null;

	private ThemedReactContext _reactContext = null;

	private String _urlWrite = "";
	private String _broadcasterSettings = "";
	private boolean _isMuted = false;
	private boolean _isTorchOn = false;
	public boolean _isStarted = false;
	private Timer _fpsWatchTimer = null;
	private int _currentVideoBitrate = maxVideoBitrate;
	private int _nbFPSToZero = 0;
	/**
	 * Fraction passed to setZoomByPercent, moved in steps of 0.1 by zoomIn and zoomOut; it is
	 * tracked separately from the camera's own zoom index.
	 */
	private float _currentZoomFactor = 0;

    private int _currentCameraId = 0;

	public SZBroadcasterView(ThemedReactContext context) {
		super(context);

		instance = this;

		_reactContext = context;
	}

	// Emits the event to JS after the given delay, only if the view still exists by then
	public void sendEvent(final String eventName, int delay) {
		// A Handler built with no Looper binds to the calling thread's Looper, so this overload
		// must be called from a thread that has one.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Goes through the static instance and checks _view, so events still pending when
				// deletePublisher runs are dropped.
				if (instance != null && instance._view != null)
					instance.sendEvent(eventName);
			}
		}, delay);
	}

	// Private
	private void initPublisher() {
        Log.d(TAG, "initPublisher");

		try {
			// Makes repeated init calls no-ops while a publisher exists; every failure path below
			// resets _publisher to null so that a later call starts over.
			if(_publisher == null) {
				// Create view if need be
				if (_view == null) {
					_view = new AspectTextureView(_reactContext);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					_view.setLayoutParams(params);
                    _view.setKeepScreenOn(true);
					// onSurfaceTextureAvailable starts the preview only if _publisher is already
					// set at that moment.
					_view.setSurfaceTextureListener(this);

					this.addView(_view);

					Log.d(TAG, "Created view...");
				}

				// Init publisher
				_publisher = new RESClient();

	            Log.d(TAG, "Created publisher...");

	            // initConfig opens both cameras to probe their sizes; if it returns false, no
	            // prepare is attempted.
	            if(initConfig()) {
		            boolean isPrepared = _publisher.prepare(_publishConfig);

					// _view stays attached after a failed prepare, and the next initPublisher
					// reuses it.
					if (!isPrepared) {
						_publisher = null;
						sendEvent("SZB:ERR:InitFailed");
						return;
					}

					Size s = _publisher.getVideoSize();
					// Fits the preview inside the view at the stream's ratio, e.g. 1280×720 gives
					// 1.777….
					_view.setAspectRatio(AspectTextureView.MODE_INSIDE, (double) s.getWidth() / s.getHeight());
					_publisher.setConnectionListener(this);
					_publisher.setVideoChangeListener(this);

					// Add audio mute filter
					SetVolumeAudioFilter avf = new SetVolumeAudioFilter();
					// Installed up front so that toggleMute can later find and rescale it.
					_publisher.setSoftAudioFilter(avf);
                }
	            else {
		            // Without a config the publisher is discarded too, so a later init starts over
		            _publisher = null;
	            }
			}
		}
		catch(Exception e) {

			Log.e(TAG, e.getMessage());
			sendEvent(String.format("SZB:ERR:%s", e.getMessage()));
			_publisher = null;
		}
	}

	private boolean initConfig() {

		// A new config replaces any previous one on each call.
		_publishConfig = RESConfig.obtain();

		// Return if none of the two supported stream resolution can be found
		Size res = getStreamResolution();
		if(res == null) {
			sendEvent("SZB:ERR:Neither720pNor1080p");
			return false;
		}

		_publishConfig.setFilterMode(2);
		// getStreamResolution only ever yields 1280×720; applySettings below may replace it with
		// the settings string's resolution.
		_publishConfig.setTargetVideoSize(res);

        // Indispensable pour s'assurer que la stream sera bien paramétrée avec ces valeurs
        // quoi qu'il arrive
		_publishConfig.setBitRate(maxVideoBitrate);
		_publishConfig.setVideoFPS(30);
		_publishConfig.setVideoGOP(2);

		// Runs after the defaults so that a settings string overrides them. With an empty string
		// it returns false and the defaults stand.
		applySettings();

		_publishConfig.setRenderingMode(2);
		// Back camera first, matching _currentCameraId's initial 0.
		_publishConfig.setDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

		// Setting orientation
		pSetRotation();

		// Only change URL if defined, otherwise keep the defaults
		if(!TextUtils.isEmpty(_urlWrite)) {
			_publishConfig.setRtmpAddr(_urlWrite);
		}

		return true;
	}

	private void deletePublisher() {
		try {
			// Stopped first so that a timer tick cannot query a publisher that is being destroyed.
			stopFPSWatcher();
			if (_publisher != null) {
				// Stop the stream if started
				if (_isStarted)
					_publisher.stopStreaming();

				// Destroy the publisher
				_publisher.destroy();
				_publisher = null;
			}

			// Remove the view
			this.removeView(_view);
			// Nulling the view makes the next init build a fresh TextureView and makes pending
			// delayed events drop.
			_view = null;

			Log.d(TAG, "Deleted view & publisher...");
		}
		catch(Exception e) {

			Log.e(TAG, e.getMessage());
			sendEvent(String.format("SZB:ERR:%s", e.getMessage()));
		}
	}

	// Public
	public void sendEvent(final String eventName) {
        Log.d(TAG, String.format("sending event: %s", eventName));

        _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("SZBroadcastEvent", eventName);
    }

	public void setUrlWrite(String url) {
        // TextUtils.equals treats two nulls as equal. Before init the URL is only stored, and
        // initConfig applies it if non-empty.
        if(!TextUtils.equals(_urlWrite, url)) {
            Log.d(TAG, String.format("Setting Broadcaster write url... ==> %s", url));
            _urlWrite = url;
            if(_publishConfig != null)
				_publishConfig.setRtmpAddr(url);
        }
	}

	public void setBroadcasterSettings(String broadcasterSettings) {
		if(!TextUtils.equals(_broadcasterSettings, broadcasterSettings)) {
			Log.d(TAG, String.format("Setting Broadcaster settings... ==> %s", broadcasterSettings));

			_broadcasterSettings = broadcasterSettings;

			// applySettings returns false before a config exists, so early settings are only
			// stored and initConfig applies them later. With a live publisher the updated config
			// is prepared again.
			if(applySettings() && _publisher != null) {
				_publisher.prepare(_publishConfig);
			}
		}
	}

	private boolean applySettings() {
		// Updating broadcaster settings (ex: 1|60|2000|720p)
		if(_broadcasterSettings != null && _broadcasterSettings.length() > 0 && _publishConfig != null) {
			// Stays 720p when the fourth field is none of the three known tokens.
			Size sResolution = new Size(1280, 720);

			// Splits on a literal '|' because the regex pipe is escaped. "1|60|2000|720p" gives
			// GOP 1, 60 fps, 2,048,000 bps and 1280×720. Fewer than four fields or a non-numeric
			// field throws to the caller.
			String[] infoArray = _broadcasterSettings.split("\\|");
			int iFrequencyGOP = Integer.parseInt(infoArray[0]);
			int iVideoFPS = Integer.parseInt(infoArray[1]);
			maxVideoBitrate = 1024 * Integer.parseInt(infoArray[2]);

            String resolutionStr = infoArray[3];
            switch(resolutionStr) {
                case "1080p":
                    sResolution = new Size(1920, 1080);
                    break;
                case "720p":
                    sResolution = new Size(1280, 720);
                    break;
                case "480p":
                    sResolution = new Size(640, 480);
                    break;
            }

			_publishConfig.setTargetVideoSize(sResolution);
			_publishConfig.setBitRate(maxVideoBitrate);
			_publishConfig.setVideoFPS(iVideoFPS);
			_publishConfig.setVideoGOP(iFrequencyGOP);

			return true;
		}

		return false;
	}

	// Public static
	public static void setOrientation() {
		// Acts only while the current instance has a view.
		if(instance != null) {
			if(instance._view != null) {
				instance.pSetRotation();
			}
		}
	}

	// Private
	private void pSetRotation() {

		try {
			Log.d(TAG, "Setting new orientation...");

            // We can set both directions here, because the one that won't be used will have no effect
            _publishConfig.setFrontCameraDirectionMode(16);
            _publishConfig.setBackCameraDirectionMode(16);
		}
		catch(Exception e) {

			Log.e(TAG, String.format("Setting rotation failed: %s", e.getMessage()));
			sendEvent(String.format("SZB:ERR:%s¤%s", e.getMessage(), e.getStackTrace()));
		}
	}

	/**
	 * Requires a prepared _publisher. SZB:CONNECT is sent at once and _isStarted is set before the
	 * connection result, and SZB:START comes later from onOpenConnectionResult.
	 */
	public void start() {
		_publisher.startStreaming();
        sendEvent("SZB:CONNECT");
		launchFPSWatcher();
		_isStarted = true;
		_nbFPSToZero = 0;
	}

	public void stop() {
		if(_isStarted) {
			stopFPSWatcher();
			_isStarted = false;
			_publisher.stopStreaming();
			// Delayed 1 s; onCloseConnectionResult may also emit SZB:STOP once the connection
			// closes.
			sendEvent("SZB:STOP", 1000);
		}
	}

	/**
	 * Runs on the Timer's background thread, so its events are emitted from that thread.
	 */
	public void checkCurrentFPS() {
		// Read once, as dispose may clear it on the main thread meanwhile
		RESClient publisher = _publisher;
		if(publisher != null) {
			// The speed is multiplied by 8 for the event, and the log line divides by 1000, e.g.
			// 250,000 → 2,000,000 → 2000.
			int iSpeed = publisher.getAVSpeed() * 8;
			sendEvent(String.format("SZB:BITRATE::%d", iSpeed));
			Log.i(TAG , String.format("Video bitrate: %d kbps", iSpeed / 1000));

			// Update fps
			double dFPS = publisher.getSendFrameRate();
			sendEvent(String.format("SZB:FPS:%f", dFPS));
			Log.i(TAG , String.format("Video FPS: %f kbps", dFPS));
		}
	}

	private void launchFPSWatcher() {
		_fpsWatchTimer = new Timer();
		// The first run is after 1 s, then one run every 1 s on the Timer's own thread.
		_fpsWatchTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if(instance != null) {
					// Ticks after stop() are skipped even before the timer is cancelled.
					if (instance._isStarted)
						instance.checkCurrentFPS();
				}
			}
		}, 1000, 1000);
	}

	private void stopFPSWatcher() {
		if(_fpsWatchTimer != null) {
			// Nulling after cancel makes repeated stop or dispose calls harmless.
			_fpsWatchTimer.cancel();
			_fpsWatchTimer = null;
		}
	}

	public void resetUI() {
		pSetRotation();

		Log.d(TAG, "resetUI");
	}

	public void switchCamera() {
		try {
            // Flips between ids 0 and 1, the same ids getStreamResolution probes as back and
            // front.
            _currentCameraId = (_currentCameraId==0) ? 1:0;
			_publisher.swapCamera();

			// Torch and zoom support differ per camera, so they are reported again for the new
			// one.
			checkCamCapabilities();

			// Reset off
			_isTorchOn = false;
		}
		catch(Exception e) {

			Log.e(TAG, String.format("Switching camera failed: %s", e.getMessage()));
			sendEvent(String.format("SZB:ERR:%s", e.getMessage()));
		}
	}

	public void toggleTorch() {
		try {
			// Torch state is tracked only here; the event reports the flipped value.
			_isTorchOn = !_isTorchOn;
			_publisher.toggleFlashLight();
			sendEvent(String.format("SZB:TORCH:%s", _isTorchOn ? "ON" : "OFF"));
		}
		catch(Exception e) {

			Log.e(TAG, String.format("Toggle torch failed: %s", e.getMessage()));
			sendEvent(String.format("SZB:ERR:%s", e.getMessage()));
		}
	}

	public void toggleMute() {
		_isMuted = !_isMuted;
		// The release call runs whether or not the filter is a SetVolumeAudioFilter, keeping
		// acquire and release paired. A scale of 0 silences samples and 1 restores them.
		BaseSoftAudioFilter saf = _publisher.acquireSoftAudioFilter();
		if(saf != null && saf instanceof SetVolumeAudioFilter) {
			((SetVolumeAudioFilter)saf).setVolumeScale(_isMuted ? 0f : 1f);
		}
		_publisher.releaseSoftAudioFilter();

		sendEvent(String.format("SZB:MUTE:%s", _isMuted ? "ON" : "OFF"));
	}

	public void zoomIn() {
		try {
			// Past 0.9 nothing changes and ZOOMMAX:ON is reported. ZOOMMIN:OFF is sent on both
			// paths because a zoom in always leaves the minimum.
			if(_currentZoomFactor <= 0.9f) {
				_currentZoomFactor += 0.1f;
				_publisher.setZoomByPercent(_currentZoomFactor);
				sendEvent("SZB:ZOOMMAX:OFF");
			}
			else {
				sendEvent("SZB:ZOOMMAX:ON");
			}

			sendEvent("SZB:ZOOMMIN:OFF");
		}
		catch(Exception e) {

			Log.e(TAG, String.format("Zoom in failed: %s", e.getMessage()));
			sendEvent(String.format("SZB:ERR:%s", e.getMessage()));
		}
	}

	public void zoomOut() {
		try {
			// Mirror of zoomIn: below 0.1 it only reports ZOOMMIN:ON, and ZOOMMAX:OFF is sent on
			// both paths.
			if(_currentZoomFactor >= 0.1f) {
				_currentZoomFactor -= 0.1f;
				_publisher.setZoomByPercent(_currentZoomFactor);
				sendEvent("SZB:ZOOMMIN:OFF");
			}
			else {
				sendEvent("SZB:ZOOMMIN:ON");
			}
			sendEvent("SZB:ZOOMMAX:OFF");
		}
		catch(Exception e) {

			Log.e(TAG, String.format("Zoom out failed: %s", e.getMessage()));
			sendEvent(String.format("SZB:ERR:%s", e.getMessage()));
		}
	}

	private void checkCamCapabilities() {
		// Needs a publisher with an open camera. When called from pInit or switchCamera, a failure
		// here is caught there and sent as an SZB:ERR event.
		Camera.Parameters params = _publisher.getCamera().getParameters();

		// TORCH CAPABILITY
		List<String> flashModes = params.getSupportedFlashModes();
		sendEvent(String.format("SZB:TORCH:%s",
				(flashModes != null && !flashModes.isEmpty() && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
						? "OK"
						: "KO"));

		// ZOOMING CAPABILITIES
		int iCurrentZoom = params.getZoom();
		int iMaxZoom = params.getMaxZoom();

		// Derived from the camera's zoom index, e.g. zoom 0 gives ZOOMMIN:ON, and zoom equal to
		// getMaxZoom gives ZOOMMAX:ON.
		sendEvent(String.format("SZB:ZOOMMIN:%s", iCurrentZoom == 0 ? "ON" : "OFF"));
		sendEvent(String.format("SZB:ZOOMMAX:%s", iCurrentZoom == iMaxZoom ? "ON" : "OFF"));
	}

	/**
	 * Opens the camera by id, returning 1080 if any preview size is 1920×1080, else 720 for
	 * 1280×720, else 0. Camera.open throws for an invalid or busy id.
	 */
	private int getMaxResolution(int cameraNumber) {

		int iRes = 0;

		Camera camera = Camera.open(cameraNumber);

		Camera.Parameters cameraParameter = camera.getParameters();
		List<Camera.Size> sizeList = cameraParameter.getSupportedPreviewSizes();

		// Order-independent: [1280×720, 1920×1080] goes 720 then 1080, and [1920×1080, 1280×720]
		// keeps 1080.
		for (int i = 0; i < sizeList.size(); i++) {
			if(sizeList.get(i).height == 1080 && sizeList.get(i).width == 1920) {
				iRes = 1080;
			}
			else if(sizeList.get(i).height == 720 && sizeList.get(i).width == 1280) {
				if(iRes == 0)
					iRes = 720;
			}
		}

		camera.release();

		return iRes;
	}

	private Size getStreamResolution() {

		int iFront = getMaxResolution(1);
		int iBack = getMaxResolution(0);
		// The minimum requires both cameras to qualify, e.g. front 1080 and back 720 give 720, and
		// front 0 gives null.
		int iRes = Math.min(iBack, iFront);

		Log.d(TAG, String.format("Cameras support Front: %d / Back: %d / Global: %d", iFront, iBack, iRes));

		// Both 720 and 1080 map to 1280×720.
		return (iRes == 1080 || iRes == 720) ? new Size(1280, 720) : null;
	}

	// Public static
	public static void init() {
		if(instance != null) {

			instance.pInit();
		}
	}

	// Private
	private void pInit() {

        Log.d(TAG, "pInit");

		try {
            // Skipped when a publisher exists, so a repeat init only re-reports camera
            // capabilities.
            if (_publisher == null) {
                initPublisher();
            }

			// CHECK CAM CAPABILITIES
			checkCamCapabilities();
		}
		catch(Exception e) {

			Log.e(TAG, String.format("Init of broadcaster failed: %s", e.getMessage()));
			sendEvent(String.format("SZB:ERR:%s¤%s", e.getMessage(), e.getStackTrace()));
		}
	}

	public void initBroadcaster() {

        // When a permission is missing it only requests them; this method does not itself call
        // init after the grant.
        if(ContextCompat.checkSelfPermission(_reactContext.getCurrentActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
           ContextCompat.checkSelfPermission(_reactContext.getCurrentActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            init();
        }
        else {
            ActivityCompat.requestPermissions(_reactContext.getCurrentActivity(), new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, CAMERA_PERMISSION_REQUEST);
        }
	}

	public void disposeBroadcaster() {
		deletePublisher();
	}

	// CALLBACKS

	private void handleException(Exception e) {

		this.handleException(e, true);
	}

	private void handleException(Exception e, boolean showToast) {

		Log.e(TAG, e.getMessage());

		try {
			_publisher.stopStreaming();

			if(showToast)
				sendEvent(String.format("SZB:ERR:%s¤%s", e.getMessage(), e.getStackTrace()));
		}
		catch (Exception e1) {

			// Oh well, we tried
			Log.e(TAG, e1.getMessage());
		}
	}

	// RESConnectionListener
	@Override
	public void onOpenConnectionResult(int result) {

		// Sent 500 ms later and _isStarted is set again, because a failure path could have cleared
		// it.
		if (result == 0) { // SUCCESS
			Log.i(TAG, "RTMP Started");
			sendEvent("SZB:START", 500);
			_isStarted = true;
		}
		else {
			sendEvent("SZB:CONNECTIONFAILED");
			// _isStarted was set by start(), so stop() tears down the stream and timer and
			// schedules SZB:STOP.
			stop();
		}
	}

	@Override
	public void onWriteError(int error) {

		// Error 9 restarts streaming; every error code, including 9, is also reported.
		if(error == 9) {
			_publisher.stopStreaming();
			_publisher.startStreaming();
		}

		sendEvent(String.format("SZB:ERR:WriteError¤%s", error));
	}

	@Override
	public void onCloseConnectionResult(int result) {

		if (result == 0) { // SUCCESS
			Log.i(TAG, "RTMP Stopped");
			sendEvent("SZB:STOP");
			_isStarted = false;
		}
		else {
			sendEvent(String.format("SZB:ERR:CloseConnectionFailed¤%s", result));
		}
	}

	// RESVideoChangeListener
	@Override
	public void onVideoSizeChanged(int width, int height) {

		// Assumes _view is still attached when the client reports a new size.
		_view.setAspectRatio(AspectTextureView.MODE_INSIDE, (double) width / height);
	}

	// TextureView.SurfaceTextureListener
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.i(TAG, String.format("onSurfaceTextureAvailable w:%d h:%d", width, height));

		if(_publisher != null) {
			// The preview is rendered into the TextureView created in initPublisher.
			_publisher.startPreview(surface, width, height);
		}
	}


	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.i(TAG, String.format("onSurfaceTextureSizeChanged w:%d h:%d", width, height));
		//size changed event
		if(_publisher != null) {
			_publisher.updatePreview(width, height);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.i(TAG, "onSurfaceTextureDestroyed");
		//clean up
		if(_publisher != null) {
			_publisher.stopPreview(true);
		}
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		//Invoked every time there's a new Camera preview frame
	}

}
