// Stand-in for the host framework's NSSelector: a method name, compared by equals.
package com.brimemex.foundation;

public class NSSelector {

	private final String _name;

	public NSSelector(String name) {
		_name = name;
	}

	public boolean equals(Object other) {
		return other instanceof NSSelector && ((NSSelector)other)._name.equals(_name);
	}

	public int hashCode() {
		return _name.hashCode();
	}

	public String toString() {
		return _name;
	}
}
