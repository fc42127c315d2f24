// Stand-in for the host framework's EONotQualifier: its operand.
package com.brimemex.eocontrol;

public class EONotQualifier extends EOQualifier {

	private final EOQualifier _qualifier;

	public EONotQualifier(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}
}
