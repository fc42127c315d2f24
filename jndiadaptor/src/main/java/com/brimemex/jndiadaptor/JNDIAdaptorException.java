package com.brimemex.jndiadaptor;

/**
 * Thrown by the plug-ins when a request cannot be turned into LDAP terms.
 */
public class JNDIAdaptorException extends RuntimeException {

	/**
	 * Unchecked, so the plug-in's callers need not declare it.
	 */
	public JNDIAdaptorException(String message) {
		super(message);
	}
}
