// Stand-in for the host framework's EOKeyComparisonQualifier: compares two keys; the plug-in reads
// nothing of it.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSSelector;

public class EOKeyComparisonQualifier extends EOQualifier {

	/**
	 * Unlike the host's class, this stub keeps neither key nor the selector.
	 */
	public EOKeyComparisonQualifier(String leftKey, NSSelector selector, String rightKey) {
	}
}
