package com.brimemex.jndiadaptor;

import com.brimemex.foundation.NSKeyValueCoding;

/**
 * Base of the plug-ins' types: the subclasses convert a directory value with convert and write it
 * back with revert.
 */
public abstract class _JNDIType implements JNDIType {

	private final String _objectIdentifier;
	private final String _name;
	private final String _valueType;

	public _JNDIType(String objectIdentifier, String name) {
		// With no value type, convert receives null.
		this(objectIdentifier, name, null);
	}

	public _JNDIType(String objectIdentifier, String name, String valueType) {
		_objectIdentifier = objectIdentifier;
		_name = name;
		_valueType = valueType;
	}

	public String name() {
		return _name;
	}

	public String objectIdentifier() {
		return _objectIdentifier;
	}

	public Object javaValue(Object jndiValue) {
		return convert(jndiValue, _valueType);
	}

	public Object jndiValue(Object javaValue) {
		return revert(javaValue);
	}

	/**
	 * The text that revert gives, which serves the string and number types.
	 */
	public String filterExpression(Object value) {
		// A subclass whose revert returns something other than a String must override this, or the
		// cast fails.
		return (String)revert(value);
	}

	/**
	 * Both Java null and the NullValue marker count as null.
	 */
	protected boolean isNull(Object value) {
		return value == null || value == NSKeyValueCoding.NullValue;
	}

	protected abstract Object convert(Object value, String valueType);

	protected abstract Object revert(Object value);
}
