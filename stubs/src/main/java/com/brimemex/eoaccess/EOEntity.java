// Stand-in for the host framework's EOEntity: a model entity with its attributes and primary key.
package com.brimemex.eoaccess;

import com.brimemex.foundation.NSArray;

import java.util.HashMap;
import java.util.Map;

public class EOEntity {

	private final String _name;
	private final String _externalName;
	private final Map<String, EOAttribute> _attributes = new HashMap<String, EOAttribute>();
	private NSArray _primaryKeyAttributes = new NSArray();

	public EOEntity(String name, String externalName) {
		_name = name;
		_externalName = externalName;
	}

	public String name() {
		return _name;
	}

	public String externalName() {
		return _externalName;
	}

	public void addAttribute(EOAttribute attribute) {
		attribute._entity = this;
		_attributes.put(attribute.name(), attribute);
	}

	public EOAttribute attributeNamed(String name) {
		return _attributes.get(name);
	}

	public NSArray primaryKeyAttributes() {
		return _primaryKeyAttributes;
	}

	public void setPrimaryKeyAttributes(NSArray attributes) {
		_primaryKeyAttributes = attributes;
	}
}
