/*
 * Holds one queued log record: its log4j level, the finished message text and an optional
 * throwable.
 */
package com.zallaren.logging;

import org.apache.logging.log4j.Level;

public class LogEntry {

	public Level logLevel;
	public String message;
	public Throwable th;

	public LogEntry(Level logLevel, String message, Throwable th) {
		super();
		this.logLevel = logLevel;
		this.message = message;
		this.th = th;
	}
}
