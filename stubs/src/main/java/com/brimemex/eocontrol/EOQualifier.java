// Stand-in for the host framework's EOQualifier: the operator selectors and their text.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSSelector;

import java.util.HashMap;
import java.util.Map;

public abstract class EOQualifier {

	private static final Map<NSSelector, String> _operators = new HashMap<NSSelector, String>();

	public static final NSSelector QualifierOperatorEqual = _operator("isEqualTo", "=");
	public static final NSSelector QualifierOperatorNotEqual = _operator("isNotEqualTo", "!=");
	public static final NSSelector QualifierOperatorLessThan = _operator("isLessThan", "<");
	public static final NSSelector QualifierOperatorGreaterThan = _operator("isGreaterThan", ">");
	public static final NSSelector QualifierOperatorLessThanOrEqualTo = _operator("isLessThanOrEqualTo", "<=");
	public static final NSSelector QualifierOperatorGreaterThanOrEqualTo = _operator("isGreaterThanOrEqualTo", ">=");
	public static final NSSelector QualifierOperatorContains = _operator("doesContain", "contains");
	public static final NSSelector QualifierOperatorLike = _operator("isLike", "like");
	public static final NSSelector QualifierOperatorCaseInsensitiveLike = _operator("isCaseInsensitiveLike", "caseInsensitiveLike");

	private static NSSelector _operator(String name, String operator) {
		NSSelector selector = new NSSelector(name);
		_operators.put(selector, operator);
		return selector;
	}

	public static String stringForOperatorSelector(NSSelector selector) {
		return _operators.get(selector);
	}
}
