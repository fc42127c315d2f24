// Stand-in for the host framework's EOFetchSpecification: only its qualifier.
package com.brimemex.eocontrol;

public class EOFetchSpecification {

	private final EOQualifier _qualifier;

	public EOFetchSpecification(EOQualifier qualifier) {
		_qualifier = qualifier;
	}

	public EOQualifier qualifier() {
		return _qualifier;
	}
}
