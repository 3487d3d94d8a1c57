/*
 * Each log call tags the message with the caller's thread id and sends it to the Android log at
 * the matching level. Each can also build a timestamped line for a shared file, but with
 * ENABLE_FILE_LOG false that path is skipped.
 */
package net.renvifen.hamiapps.sdk.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Logs to the Android log and, when file logging is enabled, appends to a file on external storage.
 */
public final class SdkLogger {
	/**
	 * This is a compile-time false, so the file branches in the log methods do not run as the
	 * class stands.
	 */
	private static final boolean ENABLE_FILE_LOG = false;
	private static final String LOG_FILE_NAME = "SDKLog.txt";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Gives millisecond precision followed by the zone offset.
	 */
	private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss:SSS Z";

	// static class, prevent from instantiated
	private SdkLogger() {
	}
	
	private static String getTimestamp() {
		final long current = System.currentTimeMillis();
		final Date date = new Date(current);
		// A new formatter is built per call, since SimpleDateFormat instances are not safe to
		// share between threads.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

		return dateFormat.format(date);
	}

	public static void logError(final String tag, final String message) {
		// The tag becomes, for example, "MiscUtility(12)" for thread 12, so interleaved threads
		// can be told apart; a null tag prints as "null".
		Log.e(new StringBuilder(String.valueOf(tag)).append("(").append(Thread.currentThread().getId()).append(")").toString(), message);
		if (ENABLE_FILE_LOG) {
			// A file line reads: timestamp, level, tag(thread id):message, then the platform line
			// separator.
			writeToLogFile(LOG_FILE_NAME, new StringBuilder(getTimestamp()).append(", Error, ").append(tag)
					.append("(").append(Thread.currentThread().getId()).append(")").append(":").append(message)
					.append(LINE_SEPARATOR).toString());
		}
	}

	public static void logDebug(final String tag, final String message) {
		Log.d(new StringBuilder(String.valueOf(tag)).append("(").append(Thread.currentThread().getId()).append(")").toString(),
				message);
		if (ENABLE_FILE_LOG) {
			writeToLogFile(LOG_FILE_NAME, new StringBuilder(getTimestamp()).append(", Debug, ").append(tag)
					.append("(").append(Thread.currentThread().getId()).append(")").append(":").append(message)
					.append(LINE_SEPARATOR).toString());
		}
	}

    public static void logVerbose(final String tag, final String message) {
        Log.v(new StringBuilder(String.valueOf(tag)).append("(").append(Thread.currentThread().getId()).append(")").toString(),
                message);
        if (ENABLE_FILE_LOG) {
            writeToLogFile(LOG_FILE_NAME, new StringBuilder(getTimestamp()).append(", Verbose, ").append(tag)
                    .append("(").append(Thread.currentThread().getId()).append(")").append(":").append(message)
                    .append(LINE_SEPARATOR).toString());
        }
    }
	
	/**
	 * Writes only when external storage is mounted and its root is writable, appending to the
	 * named file there. An IOException is dropped rather than reaching the caller.
	 */
	private static void writeToLogFile(final String fileName, final String contents) {
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				final File sd = Environment.getExternalStorageDirectory();
				if (sd != null && sd.canWrite()) {
					final File file = new File(sd, fileName);

					final FileWriter fstream = new FileWriter(file, true);

					final BufferedWriter out = new BufferedWriter(fstream);

					out.write(contents);
					out.close();
				}
			}
		} catch (final IOException e) {
		}
	}
}
