/*
 * A React Native view manager, registered under "SZBroadcastView", that maps JS props and numbered
 * commands onto one SZBroadcasterView. createViewInstance builds that view once and caches it in
 * _view; the prop setters and receiveCommand all act on the cached view rather than the view
 * argument React passes. The static instance keeps the first manager created, and init forwards to
 * the static SZBroadcasterView.init.
 */
package tv.seize.app.Broadcaster;

import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class SZBroadcasterViewManager extends SimpleViewManager<SZBroadcasterView> {
	private static final String TAG = "SZBroadcastViewManager";
    public static final String REACT_CLASS = "SZBroadcastView";
	@Override
	public String getName() {
		return REACT_CLASS;
	}

	private ThemedReactContext _reactContext = null;

	public static SZBroadcasterViewManager instance = null;

	/**
	 * Cached, so a second createViewInstance returns the same view object.
	 */
	private SZBroadcasterView _view;

	@Override
	protected SZBroadcasterView createViewInstance(ThemedReactContext reactContext) {
		// Only the first manager is kept.
		if(instance == null) {
			instance = this;
		}

		_reactContext = reactContext;

		if(_view == null) {
			_view = new SZBroadcasterView(_reactContext);
		}

		return _view;
	}

	@ReactProp(name = "urlWrite")
	public void setUrlWrite(SZBroadcasterView view, String urlWrite) {
		// Targets the cached view; the view argument is ignored.
		_view.setUrlWrite(urlWrite);
	}

	// Changing broadcaster settings (ex: 1|60|2000|720p)
	@ReactProp(name = "broadcasterSettings")
	public void setBroadcasterSettings(SZBroadcasterView view, String broadcasterSettings) {
		_view.setBroadcasterSettings(broadcasterSettings);
	}

	/**
	 * Ids that JS sends through getCommandsMap; receiveCommand's switch must use the same values.
	 */
	private static final int START = 1;
	private static final int STOP = 2;
	private static final int RESET_UI = 3;
	private static final int SWITCH_CAMERA = 4;
	private static final int TOGGLE_TORCH = 5;
	private static final int TOGGLE_MUTE = 6;
	private static final int ZOOM_IN = 7;
	private static final int ZOOM_OUT = 8;
	private static final int INIT_BROADCASTER = 9;
	private static final int DISPOSE_BROADCASTER = 10;

	@Override
	public Map<String, Integer> getCommandsMap() {
        Log.d(TAG, " View manager getCommandsMap:");
        // MapBuilder.of takes at most seven pairs, so the last three commands are added with put
        // on the returned map.
        Map<String, Integer> map = MapBuilder.of(
				"start", START,
				"stop", STOP,
				"resetUI", RESET_UI,
				"switchCamera", SWITCH_CAMERA,
				"toggleTorch", TOGGLE_TORCH,
				"toggleMute", TOGGLE_MUTE,
				"zoomIn", ZOOM_IN);
        map.put("zoomOut", ZOOM_OUT);
        map.put("initBroadcaster", INIT_BROADCASTER);
        map.put("disposeBroadcaster", DISPOSE_BROADCASTER);
        return map;
	}

	@Override
	public void receiveCommand(SZBroadcasterView view, int commandType, @Nullable ReadableArray args) {
		// args is asserted non-null although no command reads it.
		Assertions.assertNotNull(view);
		Assertions.assertNotNull(args);
		// An id missing from the switch throws IllegalArgumentException naming the id and this
		// class.
		switch (commandType) {
			case START: {
				_view.start();
				return;
			}
			case STOP: {
				_view.stop();
				return;
			}
			case RESET_UI: {
				_view.resetUI();
				return;
			}
			case SWITCH_CAMERA: {
				_view.switchCamera();
				return;
			}
			case TOGGLE_TORCH: {
				_view.toggleTorch();
				return;
			}
			case TOGGLE_MUTE: {
				_view.toggleMute();
				return;
			}
			case ZOOM_IN: {
				_view.zoomIn();
				return;
			}
			case ZOOM_OUT: {
				_view.zoomOut();
				return;
			}
			case INIT_BROADCASTER: {
				_view.initBroadcaster();
				return;
			}
			case DISPOSE_BROADCASTER: {
				_view.disposeBroadcaster();
				return;
			}
			default:
				throw new IllegalArgumentException(String.format(
						"Unsupported command %d received by %s.",
						commandType,
						getClass().getSimpleName()));
		}
	}

	/**
	 * Forwards to the most recently constructed SZBroadcasterView, which skips its permission
	 * check.
	 */
	public void init() {
		SZBroadcasterView.init();
	}
}
