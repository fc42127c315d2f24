// Stand-in for the host framework's NSMutableRange: the plug-in only creates one for NSData.bytesNoCopy.
package com.brimemex.foundation;

public class NSMutableRange {
}
