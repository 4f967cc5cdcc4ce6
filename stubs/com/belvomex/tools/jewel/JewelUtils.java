/*
 * Stand-in for the Belvomex jewel tools library, which no registry serves: levelFromLevel, which AndroidHandler
 * calls, maps a java.util.logging level to an android.util.Log priority.
 */
package com.belvomex.tools.jewel;

import android.util.Log;

import java.util.logging.Level;

public class JewelUtils {
	public static int levelFromLevel(Level level) {
		int value = level.intValue();
		if (value >= Level.SEVERE.intValue()) return Log.ERROR;
		if (value >= Level.WARNING.intValue()) return Log.WARN;
		if (value >= Level.INFO.intValue()) return Log.INFO;
		if (value >= Level.FINE.intValue()) return Log.DEBUG;
		return Log.VERBOSE;
	}
}
