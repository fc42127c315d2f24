// Stand-in for the host framework's _NSStringUtilities: text and bytes in a named charset.
package com.brimemex.foundation;

import java.nio.charset.Charset;

public class _NSStringUtilities {

	public static String stringForBytes(byte[] bytes, String encoding) {
		return new String(bytes, Charset.forName(encoding));
	}

	public static byte[] bytesForString(String string, String encoding) {
		return string.getBytes(Charset.forName(encoding));
	}
}
