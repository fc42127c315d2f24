// Stand-in for the host framework's NSLog: only the members that the plug-in calls. Debug logging is
// off, as the host's default is, so the plug-in's debug messages are not written.
package com.brimemex.foundation;

import java.io.PrintStream;

public class NSLog {

	public static final int DebugLevelCritical = 1;

	public static final Logger err = new Logger(System.err);

	private static final int _debugLevel = 0;
	private static final long _debugGroups = 0L;

	public static boolean debugLoggingAllowedForLevelAndGroups(int level, long groups) {
		return level <= _debugLevel && (groups & _debugGroups) != 0L;
	}

	public static class Logger {
		private final PrintStream _stream;

		Logger(PrintStream stream) {
			_stream = stream;
		}

		public void appendln(Object object) {
			_stream.println(object);
		}
	}
}
