/*
 * Checks that an AndroidHandler on a java.util.logging Logger passes a record carrying an
 * exception to the Android log, read back through Robolectric's ShadowLog.
 */
package com.belvomex.tools.jewel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class AndroidHandlerTest {

	@Test
	public void aRecordReachesTheLogUnderTheLastCharactersOfItsLoggerName() {
		Logger logger = Logger.getLogger("dk.zalnonia.telnet.session.connection");
		// Without this the record would also reach the root logger's handlers, not only the
		// AndroidHandler added here.
		logger.setUseParentHandlers(false);
		logger.addHandler(new AndroidHandler());

		logger.log(Level.WARNING, "host did not answer", new IllegalStateException("timeout"));

		// tags are at most 23 characters; the thrown goes out as a second entry
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("lnet.session.connection");
		assertEquals(2, items.size());
		// WARNING maps to Log.WARN for both entries, and the second entry's text starts with the
		// exception's toString.
		assertEquals(Log.WARN, items.get(0).type);
		assertEquals("host did not answer", items.get(0).msg);
		assertEquals(Log.WARN, items.get(1).type);
		assertTrue(items.get(1).msg.startsWith("java.lang.IllegalStateException: timeout"));
	}
}
