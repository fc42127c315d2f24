// Stand-in for the host framework's NSData: only the members that the plug-in calls.
package com.brimemex.foundation;

public class NSData {

	private final byte[] _bytes;

	public NSData(byte[] bytes) {
		_bytes = bytes;
	}

	/**
	 * The bytes themselves, not a copy; they all hold data, so the range is not narrowed.
	 */
	public byte[] bytesNoCopy(NSMutableRange range) {
		return _bytes;
	}
}
