/*
 * Writes a connection row to XStream as flat child nodes and reads it back through a loader chosen
 * by format version. marshal puts the version attribute first, then one text node per field, a
 * color node per entry, and nested nodes that XStream converts for the password, SSH and proxy
 * settings. unmarshal asks the subclass for a loader and passes each child node to readItem,
 * logging and skipping names it rejects. It then finishes the loader and lets a ConnectionConfig
 * adopt legacy hosts.
 */
package app.utils.connman;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.graphics.RGB;
import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import t3.utils.security.credentials.EncryptedCredentials;

/**
 * XStream converter for a connection row, written as a flat list of named nodes with the format
 * version as an attribute. This class writes and reads the nodes every row has (identity, folder,
 * colours, sign-in, SSH and proxy); subclasses add theirs after them.
 */
public abstract class AbstractSettingsConverter implements Converter
{
	@Override
	public void marshal(final Object value, final HierarchicalStreamWriter writer, final MarshallingContext context)
	{
		final ConnectionItem item = (ConnectionItem) value;
		// XStream attributes must be added before any child node is started, so the version goes
		// first.
		writer.addAttribute("version", String.valueOf(ConnectionConfig.CURRENT_VERSION));
		node(writer, "id", item.id.toString());
		// Absent values are written as empty text; readItem turns an empty parentId or lastUsed
		// back into null.
		node(writer, "parentId", item.parentId == null ? "" : item.parentId.toString());
		node(writer, "name", item.name);
		node(writer, "folder", String.valueOf(item.folder));
		node(writer, "key", item.key);
		node(writer, "description", item.description);
		node(writer, "lastUsed", item.lastUsed == null ? "" : item.lastUsed.toString());
		node(writer, "hidden", String.valueOf(item.hidden));
		for (final Map.Entry<String, RGB> color : item.colors.entrySet())
		{
			writer.startNode("color");
			writer.addAttribute("path", color.getKey());
			// Lower-case #rrggbb, e.g. RGB(255, 128, 0) is written as #ff8000.
			writer.setValue(String.format("#%02x%02x%02x", color.getValue().red, color.getValue().green, color.getValue().blue));
			writer.endNode();
		}
		node(writer, "authUser", item.authSettings.username);
		node(writer, "authDatabase", item.authSettings.database);
		writer.startNode("authPassword");
		// When the password is not to be stored, a fresh EncryptedCredentials is written in its
		// place.
		context.convertAnother(item.authSettings.storePassword ? item.authSettings.password : new EncryptedCredentials());
		writer.endNode();
		writer.startNode("ssh");
		context.convertAnother(item.sshSettings);
		writer.endNode();
		writer.startNode("proxy");
		context.convertAnother(item.proxySettings);
		writer.endNode();
	}

	@Override
	public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
	{
		final ToolBarMouseTracker loader = newLoader(reader.getAttribute("version"));
		// Every moveDown is paired with a moveUp, skipped nodes included, so the reader stays in
		// step among the siblings.
		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			if (!readItem(reader.getNodeName(), reader, context, loader))
			{
				// Unknown names are skipped instead of failing, so a file with nodes this code
				// doesn't know still loads.
				Logger.debug("Skipping unknown connection setting {}", reader.getNodeName());
			}
			reader.moveUp();
		}
		loader.finish();
		if (loader.getSettings() instanceof ConnectionConfig) ((ConnectionConfig) loader.getSettings()).adoptLegacyHosts();
		return loader.getSettings();
	}

	/** The loader for one row read from XML of the given format version. */
	protected abstract ToolBarMouseTracker newLoader(String version);

	/**
	 * Reads the node the reader is on into the loader's row; false for a name this class doesn't
	 * know
	 */
	protected boolean readItem(final String itemName, final HierarchicalStreamReader reader, final UnmarshallingContext context,
			final ToolBarMouseTracker loader)
	{
		final ConnectionItem item = loader.getSettings();
		switch (itemName)
		{
			// A value that isn't a UUID throws IllegalArgumentException, which ends the read.
			case "id": item.id = UUID.fromString(reader.getValue()); break;
			case "parentId": item.parentId = reader.getValue().isEmpty() ? null : UUID.fromString(reader.getValue()); break;
			case "name": item.name = reader.getValue(); break;
			case "folder": item.folder = Boolean.parseBoolean(reader.getValue()); break;
			case "key": item.key = reader.getValue(); break;
			case "description": item.description = reader.getValue(); break;
			case "lastUsed": item.lastUsed = reader.getValue().isEmpty() ? null : Instant.parse(reader.getValue()); break;
			case "hidden": item.hidden = Boolean.parseBoolean(reader.getValue()); break;
			case "color":
				final String path = reader.getAttribute("path");
				// Drops the leading character and reads hex: "#ff8000" gives 0xff8000, which the
				// shifts split into red 255, green 128 and blue 0.
				final int rgb = Integer.parseInt(reader.getValue().substring(1), 16);
				item.colors.put(path, new RGB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff));
				break;
			case "authUser": item.authSettings.username = reader.getValue(); break;
			case "authDatabase": item.authSettings.database = reader.getValue(); break;
			case "authPassword":
				item.authSettings.password = (EncryptedCredentials) context.convertAnother(item, EncryptedCredentials.class);
				// storePassword is derived from what was read, so it comes back false when the
				// read credentials are not set.
				item.authSettings.storePassword = item.authSettings.password.isSet();
				break;
			case "ssh": item.sshSettings = (SshSettings) context.convertAnother(item, SshSettings.class); break;
			case "proxy": item.proxySettings = (ProxySettings) context.convertAnother(item, ProxySettings.class); break;
			// Subclasses can override this, handle their own names and pass the rest to this
			// switch; false marks a name nothing handled.
			default: return false;
		}
		return true;
	}

	private static void node(final HierarchicalStreamWriter writer, final String name, final String value)
	{
		writer.startNode(name);
		writer.setValue(value == null ? "" : value);
		writer.endNode();
	}
}
