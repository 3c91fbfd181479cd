/*
 * Appends one line per recorded action to the audit log file, or does nothing when no file
 * location is available.
 */
package app.utils.connman;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;

/**
 * The audit log, ~/.3T/audit.log: one tab-separated line per action, with its time, area, item,
 * action and whether it was carried out.
 */
public final class AuditLog
{
	private AuditLog()
	{
	}

	/**
	 * Synchronized so that lines from concurrent callers in this process are appended one after
	 * another.
	 */
	public static synchronized void recordAudit(final ZonedDateTime time, final String area, final String item, final String action, final boolean done)
	{
		final Path file = AppDirectories.resolveFile("audit.log");
		if (file == null) return;
		// Tab-separated fields: ISO time with offset, area, item, action, then "done" or
		// "cancelled".
		final String line = String.join("\t", time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), area, item, action, done ? "done" : "cancelled") + System.lineSeparator();
		try
		{
			Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (final IOException e)
		{
			// An I/O failure is logged rather than thrown, so it doesn't reach the caller.
			Logger.error(e, "Cannot write the audit log " + file);
		}
	}
}
