// Stand-in for the host framework's EOAndQualifier: its operands.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSArray;

public class EOAndQualifier extends EOQualifier {

	private final NSArray _qualifiers;

	public EOAndQualifier(NSArray qualifiers) {
		_qualifiers = qualifiers;
	}

	public NSArray qualifiers() {
		return _qualifiers;
	}
}
