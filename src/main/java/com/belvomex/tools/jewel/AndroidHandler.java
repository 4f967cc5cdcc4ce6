/*
 * Forwards java.util.logging records to Android's Log. publish passes a record through the
 * handler's own level and filter, derives a tag from the logger name and writes the formatted
 * message, then writes a second entry holding the stack trace when the record carries a throwable.
 * No state is kept between calls, so close and flush have nothing to do.
 */
package com.belvomex.tools.jewel;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class AndroidHandler extends Handler
{
	private static final int TAG_MAX_LENGTH = 23;
	// fills a record's parameters into its message pattern, as java.util.logging's handlers do
	private static final Formatter MESSAGE_FORMATTER = new SimpleFormatter();
	
	@Override
	public void close() throws SecurityException
	{
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void publish(final LogRecord record)
	{
		if ((null != record) && super.isLoggable(record)) {
			final String tag = tagFromLoggerName(record.getLoggerName());
			final int level = JewelUtils.levelFromLevel(record.getLevel());
			 // The stack trace goes out as a separate entry, but with the same level and tag as
			 // the message.
			 Log.println(level, tag, MESSAGE_FORMATTER.formatMessage(record));
			 
			 if (null != record.getThrown()) {
				 Log.println(level, tag, Log.getStackTraceString(record.getThrown()));
			 }
		}
	}
	
	@Nonnull
	private String tagFromLoggerName(final @Nullable String loggerName)
	{
		if (null == loggerName) {
			return "";
		}
		
		if (loggerName.length() > TAG_MAX_LENGTH) {
			// Keeps the tail of the name: a 30-character name gives substring(7, 30), its last 23
			// characters.
			return loggerName.substring(loggerName.length() - TAG_MAX_LENGTH, loggerName.length());
		}
		
		return loggerName;
	}
}
