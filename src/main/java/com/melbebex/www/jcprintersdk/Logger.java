/*
 * Static logger that formats a line and hands it to a file callback and a console callback, but
 * only while both loggingEnabled and debugMode are true. Both callbacks must be set before logging
 * is switched on.
 */
package com.melbebex.www.jcprintersdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具：开启后把格式化的日志行同时交给两个消息回调输出。
 */
public class Logger {
	
	public static boolean debugMode = false;

	public static MessageCallback consoleLogger;
	
	public static MessageCallback fileLogger;
	public static boolean loggingEnabled = false;
	public static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>();

	/**
	 * 输出错误日志
	 * 
	 * @param tag
	 *            Class-name string.
	 * @param methodName
	 *            Method-name string.
	 * @param message
	 *            The message contents we want to print.
	 */
	public static void logError(String tag, String methodName, String message) {
		// File output goes first, then console. Each call is guarded separately, so an
		// IllegalArgumentException from one does not stop the other, while any other exception
		// propagates.
		if (loggingEnabled && debugMode) {
			try {
				fileLogger.onMessage("ERROR", formatLogLine("ERROR", tag, methodName, message));
			} catch (IllegalArgumentException ex) {
				ex.getMessage();
			}

			try {
				consoleLogger.onMessage("ERROR", formatLogLine("ERROR", tag, methodName, message));
			} catch (IllegalArgumentException ex) {
				ex.getMessage();
			}
		}
	}

	/**
	 * 输出信息日志
	 */
	public static void logInfo(String tag, String methodName, String message) {
		if (!loggingEnabled || !debugMode) {
			return;
		}
		// No exception is caught here, so a failure in the file callback skips the console one.
		fileLogger.onMessage("INFO", formatLogLine("INFO", tag, methodName, message));
		consoleLogger.onMessage("INFO", formatLogLine("INFO", tag, methodName, message));
	}

	public static String formatLogLine(String levelName, String tag, String methodName, String message) {
		// A null message yields an empty string, which is still passed on to the callbacks.
		if (message == null) {
			return "";
		}
		message = message.trim();
		Date date = new Date();
		// SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance.
		SimpleDateFormat format = dateFormatHolder.get();
		if (format == null) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
			dateFormatHolder.set(format);
		}
		return "PrintSDK: " + levelName + ": " + format.format(date) + ": " + Thread.currentThread().getName() + ": " + tag + "#" + methodName + "(): " + message;
	}

}
