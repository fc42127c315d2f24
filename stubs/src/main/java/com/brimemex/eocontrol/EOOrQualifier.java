// Stand-in for the host framework's EOOrQualifier: its operands.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;

public class EOOrQualifier extends EOQualifier {

	private final NSArray _qualifiers;

	public EOOrQualifier(NSArray qualifiers) {
		_qualifiers = qualifiers;
	}

	public NSArray qualifiers() {
		return _qualifiers;
	}
}
