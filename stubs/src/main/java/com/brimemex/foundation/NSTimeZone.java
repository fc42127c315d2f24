// Stand-in for the host framework's NSTimeZone: a fixed offset from GMT, on java.util.TimeZone.
package com.brimemex.foundation;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class NSTimeZone {

	final TimeZone _timeZone;

	private NSTimeZone(TimeZone timeZone) {
		_timeZone = timeZone;
	}

	public static NSTimeZone timeZoneForSecondsFromGMT(int seconds) {
		return new NSTimeZone(new SimpleTimeZone(seconds * 1000, "GMT"));
	}
}
