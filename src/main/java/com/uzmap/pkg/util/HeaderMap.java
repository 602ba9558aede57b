/*
 * A Hashtable of header names to values that also records a lower-cased copy of each key added
 * through put, putEntry or putAll. getUserAgent scans the entries with a case-insensitive match,
 * so it finds User-Agent whatever case the header was stored in.
 */
package com.uzmap.pkg.util;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class HeaderMap extends Hashtable {

	private static final long serialVersionUID = 3510030188401815756L;
	private LinkedList <String> lowerCaseKeys;

	public HeaderMap () {
		super();
		lowerCaseKeys = new LinkedList <String> ();
	}
	
	@SuppressWarnings("unchecked")
	public String getUserAgent () {
		String ret = null;
		for (Map.Entry <String, String> e : (Set<Map.Entry<String, String>>) entrySet()) {
			String key = e.getKey();
			if (key != null) {
				if ("user-agent".equalsIgnoreCase(key)) {
					ret = e.getValue();
					break;
				}
			}
		}
		return ret;
	}
	
	public synchronized String removeEntry(Object key) {
		lowerCaseKeys.remove(key);
		return (String) super.remove(key);
	}
	
	public synchronized String putEntry(String key, String value) {
		// A null key throws NullPointerException here, before the map changes. Repeated puts of
		// one key add repeated list entries.
		lowerCaseKeys.add(key.toLowerCase());
		return (String) super.put(key , value);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object put (Object key , Object value) {
		return putEntry((String) key , (String) value);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void putAll (Map t) {
		for (Object key:t.keySet()) {
			lowerCaseKeys.add(((String) key).toLowerCase());
		}
		super.putAll(t);
	}
	@Override
	public Object remove (Object key) {
		return removeEntry(key);
	}
}
