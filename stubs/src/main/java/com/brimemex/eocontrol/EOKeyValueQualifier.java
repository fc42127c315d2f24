// Stand-in for the host framework's EOKeyValueQualifier: a key, an operator selector and a value.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSSelector;

public class EOKeyValueQualifier extends EOQualifier {

	private final String _key;
	private final NSSelector _selector;
	private final Object _value;

	public EOKeyValueQualifier(String key, NSSelector selector, Object value) {
		_key = key;
		_selector = selector;
		_value = value;
	}

	public String key() {
		return _key;
	}

	public NSSelector selector() {
		return _selector;
	}

	public Object value() {
		return _value;
	}
}
