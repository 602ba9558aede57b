/*
 * Holds a per-instance list of package descriptions and turns each entry into JSON. loadPackages
 * returns the cached list when one is set and otherwise returns null.
 */
package com.uzmap.pkg.uzkit.runtime;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

class PackageCache {
	private static boolean initialized = false;
	private List<PackageInfo> packages;

	List<PackageInfo> loadPackages(Context context) {
		if (packages != null) {
			return packages;
		}

		if (initialized) {
			return packages;
		}

		try {

		} catch (Exception e) {
		}

		return null;
	}

	class PackageInfo {
		public String name;
		public String path;
		public String version;
		public int versionCode;
		public int size;

		/**
		 * Keys are abbreviated: n name, p path, v version, vc version code, s size. If a put
		 * fails, the fields already added are kept and the object is still returned.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("n", name);
				json.put("p", path);
				json.put("v", version);
				json.put("vc", versionCode);
				json.put("s", size);
			} catch (Exception e) {
			}
			return json;
		}
	}
}
