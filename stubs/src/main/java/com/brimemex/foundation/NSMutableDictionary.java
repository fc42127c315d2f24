// Stand-in for the host framework's NSMutableDictionary: only the members that the plug-in calls.
package com.brimemex.foundation;

public class NSMutableDictionary extends NSDictionary {

	public void takeValueForKey(Object value, String key) {
		_map.put(key, value);
	}
}
