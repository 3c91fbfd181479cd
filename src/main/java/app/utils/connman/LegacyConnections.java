/*
 * Gathers the connections saved by earlier installs of each edition from that edition's
 * connections.xml, using the XStream setup of ConnectionConfig.
 */
package app.utils.connman;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import t3.utils.AppDirectories;
import t3.utils.Edition;

/**
 * The connections saved by an earlier install of another edition, which the first-run setup
 * offers to import.
 */
public final class LegacyConnections
{
	private static final String	FILE_NAME	= "connections.xml";

	private LegacyConnections()
	{
	}

	public static boolean hasLegacy()
	{
		// Reads and parses every legacy file just to answer the question.
		return !listLegacy().isEmpty();
	}

	/**
	 * The connections (not folders) found in the settings folders of earlier installs
	 */
	public static List<ConnectionConfig> listLegacy()
	{
		final List<ConnectionConfig> result = new ArrayList<>();
		final XStream xstream = ConnectionConfig.xstream();
		for (final Edition edition : Edition.values())
		{
			final Path dir = AppDirectories.getEditionDir(edition);
			final Path file = dir == null ? null : dir.resolve(FILE_NAME);
			// Editions without a settings folder, or without the file in it, are skipped.
			if (file == null || !Files.isRegularFile(file)) continue;
			try
			{
				// A file that can't be read or doesn't hold a list ends in the catch, so one bad
				// file doesn't stop the other editions.
				for (final Object item : (List<?>) xstream.fromXML(Files.readString(file, StandardCharsets.UTF_8)))
				{
					if (item instanceof ConnectionConfig && !((ConnectionConfig) item).isFolder())
					{
						final ConnectionConfig config = (ConnectionConfig) item;
						// Folders are dropped, so parent ids are cleared and imported connections
						// land at the top level.
						config.setParentId(null);
						result.add(config);
					}
				}
			}
			catch (final Exception e)
			{
				Logger.warn(e, "Cannot read the connections of an earlier install from " + file);
			}
		}
		return result;
	}
}
