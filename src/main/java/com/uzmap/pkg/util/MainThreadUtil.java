package com.uzmap.pkg.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 一些与主线程相关的工具类
 * 
 */
public class MainThreadUtil {

	private static Handler handler = null;//主线程Handler
	private static boolean overrideFlag = false;//主线程是否已重写
	private static final Object LOCK = new Object();

	/**
	 * Runs a runnable on the Main thread.  If we are currently on the Main thread, then this will
	 * run the runnable immediately.  Otherwise, we will post the runnable to the Android Main Looper.
	 *
	 * @param r A runnable you would like to run.
	 */
	public static void runOnMainThread(final Runnable r) {
		if (isMainThread()) {
			r.run();
		} else {
			// Off the main thread the runnable is queued and runs later, not before this returns.
			getHandler().post(r);
		}
	}

	
	public static boolean postDelayed(Runnable runnable, long delay) {
		return getHandler().postDelayed(runnable, delay);
	}
	/**
	 * @return True if the current thread is the main thread, or false otherwise.
	 */
	public static boolean isMainThread() {
		// This creates the handler if needed, so it may throw like getHandler.
		return getHandler().getLooper() == Looper.myLooper();
	}

	/**
	 * Drops the cached main thread Handler; the next call creates a new one.
	 */
	public static void reset() {
		synchronized (LOCK) {
			if (handler != null) {
				// Remove any pending runnables
				handler.removeMessages(0);
			}
			handler = null;
		}
	}

	public static boolean post(Runnable r) {
		return getHandler().post(r);
	}
	
	/**
	 * @return The Android Handler for scheduling main thread tasks.
	 */
	private static Handler getHandler() {
		synchronized (LOCK) {
			if (handler == null) {
				// While overrideFlag is set, a missing handler is an error instead of being
				// created.
				if (overrideFlag) {
					throw new RuntimeException("Did not yet override the UI thread");
				}
				handler = new Handler(Looper.getMainLooper());
			}
			return handler;
		}
	}
	
	/**
	 * 从主线程的消息队列中移除一个消息
	 */
	public static void removeCallbacks(Runnable runnable) {
		getHandler().removeCallbacks (runnable);
	}
}
