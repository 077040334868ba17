/*
 * Builds log lines on the calling thread, tags each with the thread id and the calling class and
 * method, and passes it through StringUtil.sanitize and StringUtil.encrypt in queueLogs. Each line
 * then goes onto a shared 128-slot queue. One AsyncLogger thread drains that queue and writes each
 * entry to the log4j logger at its level. The info, debug, warn and string-only error methods
 * queue nothing until run has set runningStatus, so the thread must be started first. Constructing
 * another AsyncLogger replaces instance, which ends the loop of any earlier thread.
 */
package com.zallaren.logging;

import com.zallaren.util.StringUtil;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AsyncLogger extends Thread {
	static Logger logger = LogManager.getLogger(AsyncLogger.class);

	/**
	 * Capacity 128; queueLogs and logErrorNoEnc reject an entry once more than 127 are waiting.
	 */
	private final static ArrayBlockingQueue<LogEntry> LOG_QUEUE = new ArrayBlockingQueue<>(
			128);
	/**
	 * The run loop continues only while this field still points at the running thread's own
	 * object.
	 */
	private static volatile AsyncLogger instance = null;
	/**
	 * Set true when run starts and false when its loop ends; logInfo, logDebug, logWarn and
	 * logError(String) check it before queueing.
	 */
	private static volatile boolean runningStatus = false;
	// Stack frame index of the caller of the logging method
	private static final int STACK = 2;

	/**
	 * The names getLevel accepts through valueOf; the match is case-sensitive, so "warn" fails.
	 */
	public enum LogLevel {
		INFO, WARN, DEBUG, ERROR
	};

	/**
	 * An empty level or message is dropped without any log line.
	 */
	public static void queueLogs(String level, String message, Throwable e) {
		if (StringUtil.isEmpty(level) || StringUtil.isEmpty(message)) {
			return;
		}
		// An unrecognised level string falls back to ERROR inside getLevel.
		Level levelObj = getLevel(level);
		String encryptedMessage = StringUtil.encrypt(StringUtil.sanitize(message));

		LogEntry entry = new LogEntry(levelObj, encryptedMessage, e);
		// Size check and offer are not atomic; if another thread fills the queue between them, offer
		// drops the entry.
		if (LOG_QUEUE.size() > 127) {
			// The rejection notice goes straight to log4j from the calling thread, bypassing the
			// queue, and the entry is lost.
			logger.error(StringUtil.encrypt(StringUtil.sanitize("Logger Queue Getting Filled up")));
			return;
		}
		LOG_QUEUE.offer(entry);
	}

	public AsyncLogger() {
		super(AsyncLogger.class.getSimpleName());
		// Registering this object as instance makes the loop of any previously started logger fail
		// its this == instance check and exit.
		instance = this;
	}

	public void run() {

		runningStatus = true;
		try {
			while (this == instance) {
				try {

					// The 1 ms pause on every pass means at most about a thousand entries are
					// written per second.
					Thread.sleep(1);
					LogEntry entry = LOG_QUEUE.poll();
					if (entry != null) {

						// getLevel only ever returns these four levels, so every queued entry
						// matches one branch.
						if (entry.logLevel == Level.INFO) {
							logger.info(entry.message);
						} else if (entry.logLevel == Level.ERROR) {
							logger.error(entry.message);
						} else if (entry.logLevel == Level.DEBUG) {
							logger.debug(entry.message);
						} else if (entry.logLevel == Level.WARN) {
							logger.warn(entry.message);
						}

					}
				} catch (Throwable e) {
					logger.error(StringUtil.encrypt(StringUtil.sanitize(e.getMessage())));
					// After any failure the loop backs off for 100 ms; an exception thrown by this
					// sleep escapes to the outer catch and ends the loop.
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			logger.error(StringUtil.encrypt(StringUtil.sanitize(e.getMessage())));
		}
		// Reached when instance changes or an exception escapes the inner handling; from then on
		// the runningStatus-gated methods queue nothing.
		runningStatus = false;
	}

	/**
	 * Maps a name to a log4j level: "WARN" gives Level.WARN, while "warn" or null makes valueOf
	 * throw, which is logged and yields Level.ERROR.
	 */
	public static Level getLevel(String level) {

		try {

			LogLevel logLevel = LogLevel.valueOf(level);

			switch (logLevel) {
			case INFO:
				return Level.INFO;
			case WARN:
				return Level.WARN;
			case DEBUG:
				return Level.DEBUG;
			case ERROR:
				return Level.ERROR;
			default:
				return Level.INFO;
			}
		} catch (Exception e) {
			logger.error(StringUtil.encrypt(StringUtil.sanitize(e.getMessage())));
		}
		return Level.ERROR;
	}

	public static void logError(String info) {
		if (runningStatus) {
			try {

				// Index 0 is Thread.getStackTrace itself and 1 is this method, so STACK picks the
				// caller. Example line: 17    #com.a.Foo::bar - "text".
				queueLogs("ERROR", Thread.currentThread().getId() + "    #" + Thread.currentThread().getStackTrace()[STACK].getClassName()
						+ "::" + Thread.currentThread().getStackTrace()[STACK].getMethodName() + " - \"" + info + "\"", null);

			} catch (Exception e) {
				// If building the prefix fails, the raw text is queued with the exception instead.
				queueLogs("ERROR", "Error in Logger logInfo: " + info, e);
			}
		}
	}

	/**
	 * Unlike logError(String), this does not check runningStatus, so entries queued before the
	 * thread starts wait in the queue.
	 */
	public static void logError(Throwable throwable) {

		try {

			if (throwable != null) {
				// The line is the thread id, the exception's canonical class name, the caller, the
				// exception message, then one stack frame per line.
				queueLogs("ERROR", Thread.currentThread().getId() + "    #" + throwable.getClass().getCanonicalName() + " in "
						+ Thread.currentThread().getStackTrace()[STACK].getClassName() + "::"
						+ Thread.currentThread().getStackTrace()[STACK].getMethodName() + "::::: Message: " + throwable.getMessage()
						+ getStackTrace(throwable), null);
			} else {
				queueLogs("ERROR", Thread.currentThread().getId() + "    #" + "Exception " + " in "
						+ Thread.currentThread().getStackTrace()[STACK].getClassName() + "::"
						+ Thread.currentThread().getStackTrace()[STACK].getMethodName()
						+ "::::: Message: Throwable object was null no stack trace available", null);
			}
		} catch (Exception e) {
			// When throwable is null, getStackTrace returns null and itself queues a warning.
			queueLogs("ERROR", "Error in Logger logError " + getStackTrace(throwable), e);
		}
	}

	public static void logError(String info, Throwable throwable) {

		try {

			if (throwable != null) {
				// The same layout as logError(Throwable), with info placed before the exception
				// message.
				queueLogs("ERROR", Thread.currentThread().getId() + "    #" + throwable.getClass().getCanonicalName() + " in "
						+ Thread.currentThread().getStackTrace()[STACK].getClassName() + "::"
						+ Thread.currentThread().getStackTrace()[STACK].getMethodName() + "::::: Message: " + info + " : "
						+ throwable.getMessage() + " : " + getStackTrace(throwable), null);
			} else {
				queueLogs("ERROR", Thread.currentThread().getId() + "    #" + "Exception " + " in "
						+ Thread.currentThread().getStackTrace()[STACK].getClassName() + "::"
						+ Thread.currentThread().getStackTrace()[STACK].getMethodName() + "::::: Message: " + info
						+ " : Throwable object was null no stack trace available : ", null);
			}
		} catch (Exception e) {
			queueLogs("ERROR", "Error in Logger logError " + getStackTrace(throwable), e);
		}
	}

	public static void logInfo(String info) {
		if (runningStatus) {
			try {

				queueLogs("INFO", Thread.currentThread().getId() + "    #" + Thread.currentThread().getStackTrace()[STACK].getClassName()
						+ "::" + Thread.currentThread().getStackTrace()[STACK].getMethodName() + " - \"" + info + "\"", null);
			} catch (Exception e) {
				queueLogs("ERROR", "Error in Logger logInfo: " + info, e);
			}
		}
	}

	public static void logDebug(String info) {
		if (runningStatus) {
			try {

				queueLogs("DEBUG", Thread.currentThread().getId() + "    #" + Thread.currentThread().getStackTrace()[STACK].getClassName()
						+ "::" + Thread.currentThread().getStackTrace()[STACK].getMethodName() + " - \"" + info + "\"", null);
			} catch (Exception e) {
				queueLogs("ERROR", "Error in Logger logInfo: " + info, e);
			}
		}
	}

	public static void logWarn(String info) {
		if (runningStatus) {
			// There is no try block here, so an exception while building the prefix reaches the
			// caller; the line starts with "WARNING! ".
			queueLogs("WARN", "WARNING! " + Thread.currentThread().getId() + "    #"
					+ Thread.currentThread().getStackTrace()[STACK].getClassName() + "::"
					+ Thread.currentThread().getStackTrace()[STACK].getMethodName() + " - \"" + info + "\"", null);
		}
	}

	/**
	 * @param throwable
	 * @return the stack trace, one frame per line, or null if throwable is null
	 */
	public static String getStackTrace(Throwable throwable) {

		if (throwable != null) {

			StringBuilder sb = new StringBuilder();
			try {
				for (StackTraceElement ste : throwable.getStackTrace()) {
					// Every frame is preceded by a newline, so the result starts with "\n" and
					// reads as a block when appended after a message.
					sb.append("\n").append(ste.toString());
				}
			} catch (Exception e) {
				logger.error(StringUtil.encrypt(StringUtil.sanitize(e.getMessage())));
			}

			return sb.toString();

		} else {
			// Because logWarn reads its caller at STACK, this warning names getStackTrace rather
			// than the code that passed null.
			logWarn("Throwable Object is null in getStackTrace");
		}

		return null;
	}
	
	/**
	 * Logs an error message that is already encrypted, without encrypting it again.
	 * @param message Error message to log
	 */
	public static void logErrorNoEnc(String message) {
		// The level is fixed, so the emptiness check below only rejects an empty message; sanitize
		// is skipped as well, and runningStatus is not checked.
		String level=LogLevel.ERROR.toString();
		if (StringUtil.isEmpty(level) || StringUtil.isEmpty(message)) {
			return;
		}
		Level levelObj = getLevel(level);
		LogEntry entry = new LogEntry(levelObj, message, null);
		if (LOG_QUEUE.size() > 127) {
			logger.error(StringUtil.encrypt(StringUtil.sanitize("Logger Queue Getting Filled up")));
			return;
		}
		LOG_QUEUE.offer(entry);
	}
}
