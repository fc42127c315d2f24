package com.brimemex.jndiadaptor;

/**
 * An LDAP attribute syntax, with the conversion of its values between the directory and Java.
 */
public interface JNDIType {

	/**
	 * The type map calls equals on the type's name and objectIdentifier, so neither may be null.
	 */
	public String name();

	public String objectIdentifier();

	public String javaValueClassName();

	public String objCValueClassName();

	/**
	 * @return the text for the value in a search filter, before filter escaping
	 */
	public String filterExpression(Object value);

	/**
	 * @return the Java value, of the class named by javaValueClassName(), for a directory value
	 */
	public Object javaValue(Object jndiValue);

	/**
	 * @return the directory value for a Java value
	 */
	public Object jndiValue(Object javaValue);
}
