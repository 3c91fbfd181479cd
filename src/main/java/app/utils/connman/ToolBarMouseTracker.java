package app.utils.connman;

import org.pmw.tinylog.Logger;

/**
 * Collects what a settings converter reads for one stored row: the row itself and the format
 * version of the XML it came from. finish() runs after the last node and turns older values into
 * current settings.
 */
public abstract class ToolBarMouseTracker
{
	protected final AbstractSettingsConverter	converter;

	/** The format version of the XML being read; 0 when the XML names none. */
	protected final int							versionNumber;

	protected ToolBarMouseTracker(final AbstractSettingsConverter converter, final String version)
	{
		this.converter = converter;
		int number = 0;
		try
		{
			number = version == null ? 0 : Integer.parseInt(version.trim());
		}
		catch (final NumberFormatException e)
		{
			Logger.warn("Unreadable settings version {}", version);
		}
		this.versionNumber = number;
	}

	public abstract ConnectionItem getSettings();

	/**
	 * Marks rows read from an older format as modified
	 */
	public void finish()
	{
		if (getSettings() instanceof ConnectionConfig && versionNumber < ConnectionConfig.CURRENT_VERSION)
		{
			((ConnectionConfig) getSettings()).modified = true;
		}
	}
}
