// Stand-in for the host framework's NSTimestamp: a point in time, on java.util.Date.
package com.brimemex.foundation;

import java.util.Date;

public class NSTimestamp extends Date {

	public NSTimestamp(long milliseconds) {
		super(milliseconds);
	}
}
