/*
 * Keeps PKCS#12 key stores in a static table keyed by an app id, and extracts the first private
 * key with its X.509 chain from a stored one. loadKeyStore must run first for an id; getKeyEntry
 * and getCertForHost only read what it stored, unlocking keys with the password saved alongside
 * the store.
 */
package com.uzmap.pkg.device;

import com.uzmap.pkg.util.StringUtil;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

public final class CertStore {
	private static class StoreEntry {
		final String password;

		final KeyStore keyStore;

		private StoreEntry(String password, KeyStore keyStore) {
			this.password = password;
			this.keyStore = keyStore;
		}
	}

	public static class CertEntry {
		public final PrivateKey privateKey;

		public final X509Certificate[] certificateChain;

		private CertEntry(PrivateKey privateKey,
				X509Certificate[] certificateChain) {
			this.privateKey = privateKey;
			this.certificateChain = certificateChain;
		}
	}

	/**
	 * Hashtable is synchronized, so concurrent loads and lookups do not corrupt the table; one
	 * entry is kept per id.
	 */
	private static Hashtable<String, StoreEntry> stores = new Hashtable();

	public static KeyStore loadKeyStore(String appId, String path, String password) {
		KeyStore keyStore = null;
		InputStream stream = null;
		try {
			keyStore = KeyStore.getInstance("pkcs12");
			char[] pwdToChars = null;
			//是否设置密钥文件所在路径
			if (!StringUtil.isEmpty(path) && !StringUtil.isEmpty(password)) {
				stream = UZUtility.guessInputStream(path);
				pwdToChars = password.toCharArray();
			}
			// With no stream and a null password, load initialises an empty store instead of
			// reading one, so an empty path or password still stores an empty store.
			keyStore.load(stream, pwdToChars);
			if (stream != null) {
				stream.close();
				stream = null;
			}
			CertStore.StoreEntry entry = new CertStore.StoreEntry(password, keyStore);
			// Replaces any earlier entry for the same appId; put runs only after a successful
			// load, so a failing load leaves the previous entry in place.
			stores.put(appId, entry);
		} catch (Exception e) {
			e.printStackTrace();
			keyStore = null;
		}
		return keyStore;
	}

	public static CertEntry getKeyEntry(String appId) {
		StoreEntry entry = getStore(appId);
		CertEntry certEntry = null;
		if (entry == null) {
			return null;
		}
		try {
			//获取证书库所有的 alias
			Enumeration en = entry.keyStore.aliases();
			String alias = null;
			// The store password is also used as the key password for every alias.
			char[] pwdChars = entry.password.toCharArray();
			//遍历 alias
			while (en.hasMoreElements()) {
				alias = (String) en.nextElement();
				//获取私钥
				PrivateKey privateKey = (PrivateKey) entry.keyStore.getKey(alias, pwdChars);
				//若私钥存在
				if (privateKey != null) {
					//则获取证书链
					Certificate[] chains = entry.keyStore.getCertificateChain(alias);
					X509Certificate[] certs = new X509Certificate[chains.length];
					for (int i = 0; i < certs.length; i++) {
						certs[i] = (X509Certificate) chains[i];
					}
					//存储起来
					certEntry = new CertEntry(privateKey, certs);
					// The first alias holding a private key wins, in the order aliases() returns
					// them; if none has one, certEntry stays null.
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return certEntry;
	}

	/**
	 * The key entry of the store loaded under the host as its id, or null.
	 */
	public static CertEntry getCertForHost(String host) {
		return getKeyEntry(host);
	}

	private static StoreEntry getStore(String appId) {
		return stores.get(appId);
	}
}
