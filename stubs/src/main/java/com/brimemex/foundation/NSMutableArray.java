// Stand-in for the host framework's NSMutableArray: only the members that the plug-in calls.
package com.brimemex.foundation;

public class NSMutableArray extends NSArray {

	public void addObject(Object object) {
		_objects.add(object);
	}
}
