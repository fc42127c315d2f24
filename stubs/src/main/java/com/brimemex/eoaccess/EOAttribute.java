// Stand-in for the host framework's EOAttribute: a model attribute, its LDAP column, syntax and write format.
package com.brimemex.eoaccess;

public class EOAttribute {

	private final String _name;
	private final String _columnName;
	private String _externalType;
	private String _writeFormat;
	EOEntity _entity;

	public EOAttribute(String name, String columnName) {
		_name = name;
		_columnName = columnName;
	}

	public String name() {
		return _name;
	}

	public String columnName() {
		return _columnName;
	}

	public String externalType() {
		return _externalType;
	}

	public void setExternalType(String externalType) {
		_externalType = externalType;
	}

	public String writeFormat() {
		return _writeFormat;
	}

	public void setWriteFormat(String writeFormat) {
		_writeFormat = writeFormat;
	}

	public EOEntity entity() {
		return _entity;
	}
}
