/*
 * Collects device identifiers and derives one device id from them. getDeviceId tries the cached
 * IMEI, then the id stored in shared preferences, then resolveDeviceId. resolveDeviceId walks
 * IMEI, Android ID, serial and MAC, and finally a random per-install id kept in a file, with
 * isValidId judging each candidate. getDeviceInfo gathers the raw values into a JSON builder that
 * is cached after the first call. Most lookups return null unless AccessGuard allows access, and
 * they swallow exceptions into null.
 */
package com.uzmap.pkg.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

import org.json.JSONObject;

import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.uzcore.external.SystemUtil;

public class DeviceInfo {

	/**
	 * Holds only an IMEI that passed isValidId; while it is empty, getDeviceId queries again on
	 * every call.
	 */
	private static String deviceId = null;
	private static com.uzmap.pkg.uzcore.external.JsonBuilder unusedMap = null;
	/**
	 * Built once by getDeviceInfo and reused, so later calls do not re-read any identifier.
	 */
	private static com.uzmap.pkg.uzcore.external.JsonBuilder deviceInfo = null;

	private static String getSerial() {
		String ret = null;
		try {
			// Reads Build.SERIAL by reflection; any failure, including a null field value, leaves
			// the result null.
			Field field = Build.class.getField("SERIAL");
			ret = field.get(null).toString();
		} catch (Exception e1) {
		}
		return ret;
	}

	/**
	 * Prefers a valid IMEI and caches it. Otherwise uses the stored id, and if that is not valid,
	 * resolves a new one and stores it. Ids from storage or resolution are not put in the cache.
	 */
	public static String getDeviceId(Context context) {
		String id = null;
		if (StringUtil.isEmpty(DeviceInfo.deviceId)) {
			id = getImei(context);
			if (isValidId(id)) {
				DeviceInfo.deviceId = id;
			} else {
				id = getStoredDeviceId(context);
				if (!isValidId(id)) {
					id = resolveDeviceId(context);
					// saveDeviceId ignores an empty id, so an unresolved id is not persisted and
					// resolution runs again on the next call.
					saveDeviceId(context, id);
				}
			}
		} else {
			id = DeviceInfo.deviceId;
		}
		return id;
	}

	private static void saveDeviceId(Context context, String deviceId) {
		if (StringUtil.isEmpty(deviceId)) {
			return;
		}
		context.getSharedPreferences("UzAppStorage",
				SystemUtil.prefsMode)
				.edit().putString("device_id", deviceId).commit();
	}

	private static boolean isValidId(String id) {
		if (StringUtil.isEmpty(id) || id.toLowerCase().contains("unknown")) {
			return false;
		}
		// Fixed values are rejected by exact, case-sensitive string match.
		final String def_mac = "02:00:00:00:00:00";
		if (def_mac.equals(id)) {
			return false;
		}
		final String def_id = "9774d56d682e549c";
		if (def_id.equals(id)) {
			return false;
		}
		// Colons are stripped first, so 00:00:00 becomes 000000; an id made of one repeated
		// character is rejected, e.g. "aaaa" fails while "aaab" passes.
		final String simple = id.replace(":", "");
		final int len = simple.length();
		final char first = simple.charAt(0);
		boolean all = true;
		for (int i = 1; i < len; i++) {
			if (simple.charAt(i) != first) {
				all = false;
				break;
			}
		}
		if (all) {
			return false;
		}
		return true;
	}

	public static String getPhoneNumber(Context context) {
		String pnumber = null;
		if (com.uzmap.pkg.common.access.AccessGuard.isAllowed(context)) {
			try {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				pnumber = tm.getLine1Number();
			} catch (Exception e1) {
			}
		}
		return pnumber;
	}

	public static final JSONObject getDeviceInfo(Context context) {
		if (null != deviceInfo) {
			 return deviceInfo.build();
		}

		com.uzmap.pkg.uzcore.external.JsonBuilder infoMap = new com.uzmap.pkg.uzcore.external.JsonBuilder();

		String imei = getImei(context);
		// Missing values are stored as empty strings, so every key is present in the JSON.
		infoMap.put("i", StringUtil.isEmpty(imei) ? ""
				: imei);

		String macAddr = getMacAddress(context);
		infoMap.put("m", StringUtil.isEmpty(macAddr) ? ""
				: macAddr);

		String androidId = getAndroidId(context);
		infoMap.put("ai", StringUtil.isEmpty(androidId) ? ""
				: androidId);

		String pnumber = getPhoneNumber(context);
		// Only the phone number is passed through StringUtil.encode before it is stored.
		infoMap.put("p", StringUtil.isEmpty(pnumber) ? ""
				: StringUtil.encode(pnumber));

		String ip = getLocalIp(context);
		infoMap.put("ip", StringUtil.isEmpty(ip) ? "" : ip);

		deviceInfo = infoMap;
		return deviceInfo.build();
	}

	private static String resolveDeviceId(Context context) {
		// Candidates are tried in a fixed order and the first valid one wins; the instance id is
		// returned without validation as the last resort.
		String id = getImei(context);
		if (isValidId(id)) {
			return id;
		}
		id = getAndroidId(context);
		if (isValidId(id)) {
			return id;
		}
		id = getSerial();
		if (isValidId(id)) {
			return id;
		}
		id = getMacAddress(context);
		if (isValidId(id)) {
			return id;
		}
		id = getInstanceId(context);
		return id;
	}

	private static String getAndroidId(Context context) {
		String androidId = null;
		if (com.uzmap.pkg.common.access.AccessGuard.isAllowed(context)) {
			try {
				androidId = Settings.Secure.getString(
						context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e1) {
			}
		}
		return androidId;
	}

	private static String getImei(Context context) {
		if (!com.uzmap.pkg.common.access.AccessGuard.isAllowed(context)) {
			return null;
		}
		String deviceId = null;
		// On API 26 and above getImei is tried first; if it throws or returns null, getDeviceId
		// below supplies the value.
		if (Build.VERSION.SDK_INT >= 26) {
			try {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getImei();
			} catch (Exception e1) {
			}
		}
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = deviceId == null ? tm.getDeviceId() : deviceId;
		} catch (Exception e1) {
		}
		return deviceId;
	}

	@SuppressWarnings("deprecation")
	private static String getMacAddress(Context context) {
		String macAddr = null;
		if (com.uzmap.pkg.common.access.AccessGuard.isAllowed(context)) {
			try {
				// From API 23 the Wi-Fi lookup is skipped, so the hardware-interface path below
				// supplies the MAC.
				if (Build.VERSION.SDK_INT < 23) {
					WifiManager wifi = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wifi.getConnectionInfo();
					macAddr = info.getMacAddress();
				} else {
					macAddr = null;
				}
			} catch (Exception e1) {
			}
			// A null, empty or fixed-placeholder result falls back to the MAC of the interface
			// that owns the local IP.
			if (StringUtil.isEmpty(macAddr)
					|| StringUtil.isEqual(macAddr, "02:00:00:00:00:00")) {
				macAddr = getHardwareMac(context);
			}
		}

		return macAddr;
	}

	private static String getInstanceId(Context context) {
		return InstanceId.getInstanceId(context);
	}

	private static String getHardwareMac(Context context) {
		try {
			String ip = getLocalIp(context);
			// A null IP or an address with no matching interface throws inside the try and yields
			// null.
			NetworkInterface networkInterface = NetworkInterface
					.getByInetAddress(InetAddress.getByName(ip));
			byte[] mac = networkInterface.getHardwareAddress();
			if (null == mac || mac.length != 6) {
				return null;
			}
			// Each byte becomes two lowercase hex digits plus a colon, and the trailing colon is
			// trimmed, e.g. bytes 0A 1B 2C 3D 4E 5F give 0a:1b:2c:3d:4e:5f.
			String mac_str = "";
			for (byte b : mac) {
				mac_str += String.format("%02x:", b);
			}
			return mac_str.substring(0, mac_str.length() - 1);
		} catch (Exception e) {
			return null;
		}
	}

	private static String getLocalIp(Context context) {
		if (!com.uzmap.pkg.common.access.AccessGuard.isAllowed(context)) {
			return null;
		}
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first address, in enumeration order, that is neither loopback
					// nor link-local, whether it is IPv4 or IPv6.
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	private static String getStoredDeviceId(Context context) {
		return context
				.getSharedPreferences("UzAppStorage",
						SystemUtil.prefsMode)
				.getString("device_id", null);
	}

	/**
	 * Generates a random 32-hex-character id once per install, writes it to a file in the app's
	 * files directory and caches it in memory. The method is synchronized, so concurrent first
	 * calls cannot both write the file.
	 */
	public static class InstanceId {
		private static String instanceId = null;

		public static synchronized String getInstanceId(Context context) {
			if (instanceId == null) {
				File installation = new File(context.getFilesDir(),
						"APICLOUD_INSTANCE_ID");
				try {
					if (!installation.exists()) {
						writeNewId(installation);
					}
					// If writing or reading fails, instanceId stays null and the next call
					// retries.
					instanceId = readFile(installation);
				} catch (Exception e) {
				}
			}
			return instanceId;
		}

		private static String readFile(File installation) throws IOException {
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			// Reads the whole file into one string using the platform default charset.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return new String(bytes);
		}

		private static void writeNewId(File installation) throws IOException {
			try (FileOutputStream out = new FileOutputStream(installation)) {
				String id = UUID.randomUUID().toString();
				out.write(id.replaceAll("-", "").getBytes());
			}
		}

	}

}
