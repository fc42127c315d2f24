// Stand-in for the host framework's NSKeyValueCoding: only the marker for a null value.
package com.brimemex.foundation;

public interface NSKeyValueCoding {

	Object NullValue = new Object() {
		public String toString() {
			return "<null>";
		}
	};
}
