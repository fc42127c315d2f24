// Stand-in for the host framework's NSArray: only the members that the plug-in calls, on a java.util list.
package com.brimemex.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NSArray {

	final List<Object> _objects = new ArrayList<Object>();

	public NSArray() {
	}

	public NSArray(Object[] objects) {
		_objects.addAll(Arrays.asList(objects));
	}

	public int count() {
		return _objects.size();
	}

	public Object objectAtIndex(int index) {
		return _objects.get(index);
	}
}
