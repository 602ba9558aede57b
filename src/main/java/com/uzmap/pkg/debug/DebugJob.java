/*
 * Keeps one process-wide WebSocket link to a debugging tool, using the URL in DebugStorage, and
 * reports connection state and sync progress to a DebugListener. After the socket opens it sends
 * device info and starts a command-4 ping that repeats every 10 seconds; separately, start() pings
 * the ApiTracker every two minutes. Incoming messages are dispatched by type. Type 1 is answered
 * with a command-2 request that carries a stored timestamp, and type 3 starts a DebugThread. While
 * the thread runs a busy flag drops all other messages; it clears when the thread completes or the
 * socket state changes. Type 6 opens an address on the main thread, and type 7 stores the HTTP
 * base URL used by types 3 and 6.
 */
package com.uzmap.pkg.debug;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.uzmap.pkg.uzcore.external.JsonBuilder;

import java.net.URI;
import java.util.Hashtable;

public class DebugJob {

	/**
	 * Created on the first getInstance call; the Context from that call is kept for the life of
	 * the instance.
	 */
	private static DebugJob instance;
	private Context context;
	private WebSocketClient socket;
	private String host;
	private DebugStorage storage;
	private DebugListener listener;
	private ApiTracker apiTracker;
	private String appKey;
	private boolean filterEnabled;
	private String filterId;
	private String appId;
	/**
	 * Bound to the main looper, so every task posted through postTask runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean available;
	private boolean busy;
	/**
	 * File count from the thread's onMessage, passed with each progress update so the listener can
	 * compute a fraction.
	 */
	private int total;

	private DebugThread.ThreadListener threadListener = new DebugThread.ThreadListener() {

		@Override
		public void onComplete() {
			if (listener != null) {
				listener.onFinished(appId);
			}
			clearBusy();
		}

		@Override
		public void onProgress(int progress) {
			if (listener != null) {
				listener.onProgress(appId, progress, total);
			}
		}

		@Override
		public void onMessage(String dir, int fileSize, int fileNum) {
			total = fileNum;
			if (listener != null) {
				listener.onStart(dir, fileNum);
			}
		}
	};

	/**
	 * Maps Android Log levels to the names sent in command 8; any other level, such as
	 * Log.VERBOSE, looks up to null.
	 */
	static final Hashtable<Integer, String> levelNames = new Hashtable<Integer, String>();

	static {
		levelNames.put(Log.INFO, "normal");
		levelNames.put(Log.WARN, "warn");
		levelNames.put(Log.ERROR, "error");
		levelNames.put(Log.DEBUG, "debug");
	}

	private DebugJob(Context context) {
		this.context = context;
		this.storage = DebugStorage.getInstance(this.context);
		this.apiTracker = new ApiTracker(this.context);
	}

	/**
	 * Runs sendPing(true), which sends a ping and posts this task again, giving a 10-second loop
	 * until sendPing(false) cancels it.
	 */
	private Runnable pongTask = new Runnable() {

		@Override
		public void run() {
			sendPing(true);
		}
	};

	/**
	 * Runs pingApiTracker(true), which posts this task again, repeating every two minutes.
	 */
	private Runnable pingTask = new Runnable() {

		@Override
		public void run() {
			pingApiTracker(true);
		}
	};

	public static DebugJob getInstance(Context context) {
		if (instance == null) {
			instance = new DebugJob(context);
		}
		return instance;
	}

	private WebSocketClient.SocketListener socketListener = new WebSocketClient.SocketListener() {

		@Override
		public void onOpen() {
			setAvailable(true);
			handleState(1);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			setAvailable(false);
			handleState(0);
		}

		@Override
		public void onError(Exception e) {
			setAvailable(false);
			handleState(2);
			DebugUtil.logException(e);
		}

		@Override
		public void onMessage(String message) {
			handleMessage(message);
		}
	};

	// status: 1 connected, 0 closed, 2 error
	private void handleState(int status) {
		if (listener != null) {
			listener.onStateChanged(status);
		}
		// Any state change clears busy, so a transfer interrupted by a close or error does not
		// block later messages.
		clearBusy();
		if (1 == status) {
			sendDeviceInfo();
		}
	}

	private void handleMessage(final String message) {
		// Messages arriving during a transfer are discarded, not queued; messages that fail to
		// parse are also ignored.
		if (isBusy()) {
			return;
		}
		DebugMessage debugMessage = new DebugMessage(message);
		if (debugMessage.isError()) {
			return;
		}
		switch (debugMessage.type) {
		case 1: {
			final String id = debugMessage.getAppId();
			if (isCurrentApp(id)) {
				sendAppCommand(id, debugMessage.isFilterEnabled());
			}
			break;
		}
		case 3: {
			if (listener != null) {
				setBusy();
				DebugThread thread = new DebugThread(this);
				thread.setBaseUrl(storage.getBaseUrl());
				thread.setFilterId(debugMessage.getFilterId());
				thread.setAppKey(debugMessage.getAppKey());
				thread.setListener(threadListener);
				thread.start();
			}
			break;
		}
		case 6: {
			final String appId = debugMessage.getAppId();
			if (isCurrentApp(appId)) {
				final String payload = debugMessage.getPayload();
				if (!DebugUtil.isEmpty(payload)) {
					String[] entries = DebugUtil.split(payload);
					// Appends the first split entry of the payload to the HTTP base URL stored by
					// a type-7 message, then hands the result to the listener on the main thread.
					final String address = storage.getBaseUrl() + entries[0];
					postTask(new Runnable() {

						@Override
						public void run() {
							if (listener != null) {
								listener.onOpen(address);
							}
						}
					}, 0);
				}
			}
			break;
		}
		case 7: {
			String port = debugMessage.getPort();
			// Uses the host saved in connect(), so the HTTP server is taken to be on the same
			// machine as the socket.
			String address = "http://" + host + ":" + port;
			storage.saveBaseUrl(address);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * An empty id is always rejected. With the filter off, any other id passes; with it on, only
	 * an id equal to filterId passes.
	 */
	private boolean isCurrentApp(String appId) {
		boolean ret = false;
		if (!DebugUtil.isEmpty(appId)) {
			if (isFilterEnabled()) {
				if (filterId != null && filterId.equals(appId)) {
					ret = true;
				}
			} else {
				ret = true;
			}
		}
		return ret;
	}

	private void sendAppCommand(String id, boolean bFilterEnabled) {
		// Remembers the id, because later progress callbacks and saveTimestamp use it.
		this.appId = id;
		JsonBuilder json = new JsonBuilder();
		json.put("command", 2);
		json.put("appid", id);
		long timestamp = storage.getTimestamp(appId);
		// Forces the timestamp to 0 when filtering is on or the id fails isValidId; otherwise it
		// is the value last saved for this app.
		if (bFilterEnabled || !DebugUtil.isValidId(id)) {
			timestamp = 0;
		}
		json.put("timestamp", timestamp);
		sendMessage(json.toString());
	}

	private synchronized void setAvailable(boolean available) {
		this.available = available;
		if (this.available) {
			sendPing(true);
		} else {
			sendPing(false);
		}
		DebugUtil.logDebug("DebugJob :: setAvailable: " + this.available);
	}

	/**
	 * Does nothing while connected. Otherwise it starts the ApiTracker ping loop and opens a new
	 * socket.
	 */
	public void start() {
		if (!isAvailable()) {
			pingApiTracker(true);
			connect();
		}
	}

	/**
	 * Log lines produced while disconnected are dropped.
	 */
	public void log(int level, String tag, String content) {
		if (isAvailable()) {
			JsonBuilder json = new JsonBuilder();
			json.put("command", 8);
			json.put("level", levelNames.get(level));
			json.put("tag", tag);
			json.put("content", content);
			sendMessage(json.toString());
		}
	}

	void saveTimestamp(long timestamp) {
		// Zero or negative timestamps are ignored, so a stored value is never overwritten with 0.
		if (timestamp > 0) {
			storage.setTimestamp(appId, timestamp);
		}
	}

	public void setListener(DebugListener listener) {
		this.listener = listener;
	}

	public void cancelTask(Runnable task) {
		handler.removeCallbacks(task);
	}

	public void postTask(Runnable task, long delayMillis) {
		// A delay of zero or less posts the task to run as soon as the main looper reaches it.
		if (delayMillis <= 0) {
			handler.post(task);
		} else {
			handler.postDelayed(task, delayMillis);
		}
	}

	public final void trackApi(String component, String action, String data) {
		if (apiTracker != null) {
			apiTracker.track(component, action, data, appKey, filterEnabled);
		}
	}

	public void setConfig(boolean enabled, String id, String appKey) {
		this.filterId = id;
		this.filterEnabled = enabled;
		this.appKey = appKey;
	}

	public void connect() {
		String url = storage.getUrl();
		// With no stored URL, nothing connects. The parsed host is kept for building the base URL
		// on type 7.
		if (!DebugUtil.isEmpty(url)) {
			URI uri = URI.create(url);
			host = uri.getHost();
			socket = new WebSocketClient(uri);
			socket.setListener(socketListener);
			socket.connect();
		}
	}

	private void sendMessage(String message) {
		// Any exception while sending, including a NullPointerException when no socket exists, is
		// reported to the listener as state 2 (error).
		try {
			socket.send(message);
		} catch (Exception e) {
			e.printStackTrace();
			handleState(2);
		}
	}

	/**
	 * false only cancels the pending ping; true sends command 4 and schedules the next ping 10
	 * seconds later.
	 */
	private void sendPing(boolean allow) {
		if (!allow) {
			cancelTask(pongTask);
		} else {
			JsonBuilder json = new JsonBuilder();
			json.put("command", 4);
			sendMessage(json.toString());
			postTask(pongTask, 10000);
			DebugUtil.logDebug(" DebugJob pongPong .....");
		}
	}

	private void pingApiTracker(boolean allow) {
		if (apiTracker != null) {
			if (!allow) {
				cancelTask(pingTask);
			} else {
				apiTracker.ping();
				postTask(pingTask, 2 * 60 * 1000);
				DebugUtil.logDebug(" DebugJob pongApiTracker .....");
			}
		}
	}

	public void stop() {
		stopSocket();
	}

	/**
	 * Cancels the ping loop here directly, as well as closing the socket.
	 */
	private void stopSocket() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		sendPing(false);
	}

	private void setBusy() {
		busy = true;
	}

	private void clearBusy() {
		busy = false;
	}

	private boolean isBusy() {
		return busy;
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	/**
	 * Sends command 9 with the OS name, release, manufacturer, model and build fingerprint; it is
	 * skipped while disconnected.
	 */
	public void sendDeviceInfo() {
		if (isAvailable()) {
			JsonBuilder json = new JsonBuilder();
			json.put("command", 9);
			json.put("os", "Android");
			json.put("osVersion", Build.VERSION.RELEASE);
			json.put("product", Build.MANUFACTURER);
			json.put("model", Build.MODEL);
			json.put("fingerprint", Build.FINGERPRINT);
			this.sendMessage(json.toString());
		}
	}
}
