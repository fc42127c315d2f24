// Stand-in for the host framework's NSDictionary: only the members that the plug-in calls, on a java.util map.
package com.brimemex.foundation;

import java.util.HashMap;
import java.util.Map;

public class NSDictionary {

	final Map<Object, Object> _map = new HashMap<Object, Object>();

	public Object objectForKey(Object key) {
		return _map.get(key);
	}

	public NSMutableDictionary mutableClone() {
		NSMutableDictionary clone = new NSMutableDictionary();
		clone._map.putAll(_map);
		return clone;
	}
}
