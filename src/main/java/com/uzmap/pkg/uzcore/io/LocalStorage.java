/*
 * Process-wide string key-value store backed by the "UzLocalStorage" preferences file. One editor
 * is shared by every write, and each put, remove or clear commits synchronously. get returns ""
 * for absent keys.
 */
package com.uzmap.pkg.uzcore.io;

import android.content.SharedPreferences;

import com.uzmap.pkg.uzcore.RuntimeContext;
import com.uzmap.pkg.uzcore.external.SystemUtil;

public class LocalStorage {
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;

	private static LocalStorage instance;

	private LocalStorage() {
		prefs = RuntimeContext.getInstance().getContext()
				.getSharedPreferences("UzLocalStorage", SystemUtil.prefsMode);
		editor = prefs.edit();
	}

	/**
	 * Lazy singleton without synchronization; the first call must find RuntimeContext already holding
	 * a context.
	 */
	public static LocalStorage getInstance() {
		if (instance == null) {
			instance = new LocalStorage();
		}
		return instance;
	}

	public String get(final String key) {
		return prefs.getString(key, "");
	}

	/**
	 * commit blocks until the change is written, so a later get sees it.
	 */
	public void put(final String key, final String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void clear() {
		editor.clear();
		editor.commit();
	}

	public void remove(final String key) {
		editor.remove(key);
		editor.commit();
	}
}
