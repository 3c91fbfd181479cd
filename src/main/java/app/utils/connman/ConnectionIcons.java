package app.utils.connman;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * The icons that stand for a connection.
 */
public final class ConnectionIcons
{
	private ConnectionIcons()
	{
	}

	/**
	 * The server icon, with a lock for a connection locked to reading
	 */
	public static Image getServerImage(final boolean readOnly)
	{
		return IconLoader.load(readOnly ? IconName.OpenConnectionsTreeConnectionLock : IconName.OpenConnectionsTreeConnection);
	}
}
