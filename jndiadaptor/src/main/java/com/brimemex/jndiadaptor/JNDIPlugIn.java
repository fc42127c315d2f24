package com.brimemex.jndiadaptor;

import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOKeyComparisonQualifier;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EONotQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

/**
 * Base of the directory plug-ins: the type map, the attribute synonyms and the walk of a fetch
 * specification's qualifier for the search base and filter.
 */
public abstract class JNDIPlugIn {

	private NSDictionary _synonyms;
	private final _TypeMap _typeMap = new _TypeMap();

	public abstract NSArray jndiTypes();

	public abstract JNDIType defaultType();

	/**
	 * Subclasses in this package override this to give the aliases. By default there are none.
	 */
	NSDictionary _createSynonyms() {
		return new NSDictionary();
	}

	/**
	 * @return the attribute synonyms, each alias mapped to its name in the directory
	 */
	public synchronized NSDictionary synonyms() {
		// Built once on first use. The method is synchronized so that concurrent first calls share
		// one dictionary.
		if (_synonyms == null) {
			_synonyms = _createSynonyms();
		}
		return _synonyms;
	}

	_TypeMap _typeMap() {
		return _typeMap;
	}

	EOAttribute _primaryKeyAttribute(EOEntity entity) {
		// Only the first primary-key attribute counts; any further key attributes are ignored.
		return (EOAttribute)entity.primaryKeyAttributes().objectAtIndex(0);
	}

	String _base(EOFetchSpecification fetchSpec, EOEntity entity, _BaseVisitor visitor) {
		// The visitor gathers its result during the walk, so it is read only after _visit has
		// returned.
		_visit(fetchSpec.qualifier(), visitor);
		return visitor.base();
	}

	String _filter(EOFetchSpecification fetchSpec, EOEntity entity, _FilterVisitor visitor) {
		_visit(fetchSpec.qualifier(), visitor);
		return visitor.filter();
	}

	/**
	 * Visits the operands of a qualifier before the qualifier itself.
	 */
	private void _visit(EOQualifier q, _QualifierVisitor visitor) {
		// A missing qualifier, or a null operand, adds nothing to the visitor.
		if (q == null) {
			return;
		} else if (q instanceof EOKeyValueQualifier) {
			visitor.visitKeyValueQualifier((EOKeyValueQualifier)q);
		} else if (q instanceof EOKeyComparisonQualifier) {
			visitor.visitKeyComparisonQualifier((EOKeyComparisonQualifier)q);
		} else if (q instanceof EONotQualifier) {
			// Operands are visited before their NOT, AND or OR, so the compound qualifier is seen
			// only after all its parts.
			_visit(((EONotQualifier)q).qualifier(), visitor);
			visitor.visitNotQualifier((EONotQualifier)q);
		} else if (q instanceof EOAndQualifier) {
			_visitAll(((EOAndQualifier)q).qualifiers(), visitor);
			visitor.visitAndQualifier((EOAndQualifier)q);
		} else if (q instanceof EOOrQualifier) {
			_visitAll(((EOOrQualifier)q).qualifiers(), visitor);
			visitor.visitOrQualifier((EOOrQualifier)q);
		} else {
			// Any other qualifier class is handed to the visitor as unknown.
			visitor.visitUnknownQualifier(q);
		}
	}

	private void _visitAll(NSArray qualifiers, _QualifierVisitor visitor) {
		// Array order is kept, so operands appear in the filter in the order given.
		for (int i = 0; i < qualifiers.count(); i++) {
			_visit((EOQualifier)qualifiers.objectAtIndex(i), visitor);
		}
	}

	interface _QualifierVisitor {
		public void visitUnknownQualifier(EOQualifier q);
		public void visitKeyComparisonQualifier(EOKeyComparisonQualifier q);
		public void visitKeyValueQualifier(EOKeyValueQualifier q);
		public void visitNotQualifier(EONotQualifier q);
		public void visitAndQualifier(EOAndQualifier q);
		public void visitOrQualifier(EOOrQualifier q);
	}

	interface _BaseVisitor extends _QualifierVisitor {
		public String base();
	}

	interface _FilterVisitor extends _QualifierVisitor {
		public String filter();
	}

	/**
	 * Finds an attribute's type by its external type, a syntax name or OID.
	 */
	class _TypeMap {

		/**
		 * @return the type whose name or OID is the attribute's external type, else defaultType()
		 */
		public JNDIType typeForAttribute(EOAttribute attribute) {
			NSArray types = jndiTypes();
			for (int i = 0; i < types.count(); i++) {
				JNDIType type = (JNDIType)types.objectAtIndex(i);
				// The first type whose name or OID equals the external type wins. A null external
				// type matches none and gives the default.
				if (type.name().equals(attribute.externalType()) || type.objectIdentifier().equals(attribute.externalType())) {
					return type;
				}
			}
			return defaultType();
		}
	}
}
