/*
 * Finds the current process name and caches it in a static field once a non-empty value is found.
 * The lookup tries three sources in order: Application.getProcessName on API 28 and up,
 * ActivityThread.currentProcessName by reflection, and the ActivityManager list of running
 * processes matched on this pid. Only the last source needs the context, so a null context still
 * works when an earlier source succeeds.
 */
package com.uzmap.pkg.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Util to find running process name
 * 
 */
public class ProcessNameUtil {
	private static String processName;

	private static String getSystemProcessName() {
		// Below API 28 this returns null, so getProcessName moves on to reflection.
		if (Build.VERSION.SDK_INT >= 28) {
			return Application.getProcessName();
		} else {
			return null;
		}
	}

	public static String getProcessName(final Context context) {
		if (!TextUtils.isEmpty(processName)) {
			return processName;
		}
		processName = getSystemProcessName();
		if (!TextUtils.isEmpty(processName)) {
			return processName;
		}
		// Reflection on ActivityThread
		processName = getReflectedProcessName();
		if (!TextUtils.isEmpty(processName)) {
			return processName;
		}
		// last attempt
		processName = getProcessNameFromActivityManager(context);
		// May return null. Since empty values are not kept as cached, the next call retries all
		// three sources.
		return processName;
	}

	private static String getReflectedProcessName() {
		String processName;
		try {
			ClassLoader classLoader = Application.class.getClassLoader();
			Class<?> activityThread = Class.forName("android.app.ActivityThread", false, classLoader);
			Method method = activityThread.getDeclaredMethod("currentProcessName");
			method.setAccessible(true);
			Object value = method.invoke(null);
			if (value instanceof String) {
				processName = (String) value;
			} else {
				processName = null;
			}
		} catch (Throwable thr) {
			// Any Throwable, including a missing method or a denied access, is logged and yields
			// null.
			processName = null;
			LogUtil.log("ProcessUtil: " + thr.getMessage());
		}
		return processName;
	}

	private static String getProcessNameFromActivityManager(final Context context) {
		if (context == null) {
			return null;
		}
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
				if (processes != null) {
					int myPid = android.os.Process.myPid();
					for (ActivityManager.RunningAppProcessInfo info : processes) {
						if (info.pid == myPid) {
							return info.processName;
						}
					}
				}
			}
		} catch (Exception ignore) {
		}
		// Reached when no entry has this pid, when the list or service is null, or when the lookup
		// throws.
		return null;
	}

}
