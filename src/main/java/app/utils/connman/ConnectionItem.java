package app.utils.connman;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import app.sharing.Resource;
import app.sharing.ResourceMetadata;
import t3.utils.crypto.EncryptionKey;

/**
 * A row of the connection manager: a saved connection or a folder of them. Rows form a tree
 * through their parent ids; the XML form is written by the settings converter of the subclass.
 */
public abstract class ConnectionItem extends Resource
{
	UUID							id						= UUID.randomUUID();

	UUID							parentId;

	String							name					= "";

	boolean							folder;

	boolean							teamRoot;

	String							key						= UUID.randomUUID().toString();

	String							description				= "";

	Instant							lastUsed;

	boolean							hidden;

	final Map<String, RGB>			colors					= new LinkedHashMap<>();

	AuthenticationSettings			authSettings			= new AuthenticationSettings();

	SshSettings						sshSettings				= new SshSettings();

	ProxySettings					proxySettings			= new ProxySettings();

	private transient ConnectionItem	original;

	private transient boolean		isNew;

	protected ConnectionItem()
	{
	}

	/**
	 * Makes this row a copy of the source with the same id; the settings objects and lists are
	 * copied, not shared. The copy remembers the stored row it came from.
	 */
	protected void copyFrom(final ConnectionItem source)
	{
		copyFields(source, this);
		original = source.getOriginal();
	}

	public UUID getId()
	{
		return id;
	}

	public void setId(final UUID id)
	{
		this.id = id;
	}

	/**
	 * The id of the parent folder, null at the top level
	 */
	public UUID getGroupId()
	{
		return parentId;
	}

	public void setParentId(final UUID parentId)
	{
		this.parentId = parentId;
	}

	@Override
	public String getParentId()
	{
		return parentId == null ? null : parentId.toString();
	}

	@Override
	public String getResourceId()
	{
		return id.toString();
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	@Override
	public boolean isFolder()
	{
		return folder;
	}

	public void setFolder(final boolean folder)
	{
		this.folder = folder;
	}

	/**
	 * True for the root row of a shared team folder
	 */
	public boolean isTeamRoot()
	{
		return teamRoot;
	}

	public void setTeamRoot(final boolean teamRoot)
	{
		this.teamRoot = teamRoot;
	}

	public boolean isExpandable()
	{
		return folder;
	}

	public boolean isContainer()
	{
		return teamRoot;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(final String key)
	{
		this.key = key;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public Instant getLastUsed()
	{
		return lastUsed;
	}

	public void setLastUsed(final Instant lastUsed)
	{
		this.lastUsed = lastUsed;
	}

	public void setHidden(final boolean hidden)
	{
		this.hidden = hidden;
	}

	public void setNew(final boolean isNew)
	{
		this.isNew = isNew;
	}

	public AuthenticationSettings getAuthSettings()
	{
		return authSettings;
	}

	public SshSettings getSshSettings()
	{
		return sshSettings;
	}

	public ProxySettings getProxySettings()
	{
		return proxySettings;
	}

	/**
	 * True for a stored row, false for a copy made for editing or connecting
	 */
	public boolean isOriginal()
	{
		return original == null;
	}

	public ConnectionItem getOriginal()
	{
		return original == null ? this : original;
	}

	public Appearance getAppearance()
	{
		return new Appearance();
	}

	/**
	 * The server addresses, all of them or only the first
	 */
	public abstract String getAddress(boolean all);

	/**
	 * A one-line summary of how the row connects
	 */
	public abstract String getDetails();

	@Override
	public Object getPayload()
	{
		return this;
	}

	@Override
	public String getContentText()
	{
		return ConnectionConfig.xstream().toXML(this);
	}

	/**
	 * Takes over all settings of the other row; with withIdentity false the own id and parent
	 * stay
	 */
	public void updateFrom(final ConnectionItem other, final boolean withIdentity)
	{
		final UUID ownId = id;
		final UUID ownParent = parentId;
		copyFields(other, this);
		if (!withIdentity)
		{
			id = ownId;
			parentId = ownParent;
		}
	}

	/**
	 * Re-encrypts the stored passwords from one key to another
	 */
	public void rekey(final EncryptionKey oldKey, final EncryptionKey newKey)
	{
		authSettings.rekey(oldKey, newKey);
		sshSettings.rekey(oldKey, newKey);
		proxySettings.rekey(oldKey, newKey);
	}

	/**
	 * Throws IllegalStateException when walking up the parents from this row comes back to a row
	 * already seen
	 */
	public void checkForCycles(final List<ConnectionItem> items)
	{
		final Map<UUID, ConnectionItem> byId = new HashMap<>();
		items.forEach(item -> byId.put(item.getId(), item));
		final List<UUID> seen = new ArrayList<>();
		ConnectionItem current = this;
		while (current != null)
		{
			if (seen.contains(current.getId())) throw new IllegalStateException("Folder cycle at " + current.getId());
			seen.add(current.getId());
			current = current.parentId == null ? null : byId.get(current.parentId);
		}
	}

	/**
	 * All rows below the folder, nested folders and their rows included
	 */
	public static List<ConnectionItem> collectDescendants(final ConnectionItem folder, final List<ConnectionItem> items)
	{
		final List<ConnectionItem> result = new ArrayList<>();
		for (final ConnectionItem item : items)
		{
			if (folder.getId().equals(item.parentId) && !result.contains(item))
			{
				result.add(item);
				if (item.isFolder()) result.addAll(collectDescendants(item, items));
			}
		}
		return result;
	}

	/**
	 * Builds a shared connection from the XML text it was shared with
	 */
	public static Resource fromSharedResource(final String content, final ResourceMetadata metadata)
	{
		return (Resource) ConnectionConfig.xstream().fromXML(content);
	}

	/**
	 * The name shown for a database of the connection
	 */
	public static String getSchemaDisplayName(final ConnectionItem connection, final String schemaName)
	{
		return describe(connection, schemaName);
	}

	/**
	 * The name shown for a collection of the connection, qualified by its database
	 */
	public static String getTableDisplayName(final ConnectionItem connection, final String schemaName, final String tableName)
	{
		return describe(connection, schemaName) + "." + tableName;
	}

	/**
	 * The name shown for a database of the connection
	 */
	public static String describe(final ConnectionItem connection, final String database)
	{
		return database == null ? "" : database;
	}

	@Override
	public boolean equals(final Object o)
	{
		return o instanceof ConnectionItem && o.getClass() == getClass() && Objects.equals(id, ((ConnectionItem) o).id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(id);
	}

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Copies every field of the row class chain; lists, maps, arrays and settings objects are
	 * copied so the two rows share nothing mutable
	 */
	static void copyFields(final Object from, final Object to)
	{
		for (Class<?> c = from.getClass(); c != Resource.class && c != Object.class; c = c.getSuperclass())
		{
			for (final Field field : c.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;
				try
				{
					field.setAccessible(true);
					Object value = field.get(from);
					if (value instanceof List) value = new ArrayList<>((List<?>) value);
					else if (value instanceof String[]) value = ((String[]) value).clone();
					else if (value instanceof Settings) value = ((Settings) value).copy();
					if (value instanceof Map && Modifier.isFinal(field.getModifiers()))
					{
						final Map<Object, Object> target = (Map<Object, Object>) field.get(to);
						target.clear();
						target.putAll((Map<?, ?>) value);
					}
					else
					{
						field.set(to, value);
					}
				}
				catch (final IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * Base of the settings objects a row holds; they copy themselves field by field
	 */
	abstract static class Settings implements Cloneable
	{
		Settings copy()
		{
			try
			{
				return (Settings) clone();
			}
			catch (final CloneNotSupportedException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean equals(final Object o)
		{
			if (o == null || o.getClass() != getClass()) return false;
			for (final Field field : getClass().getDeclaredFields())
			{
				try
				{
					field.setAccessible(true);
					if (!Modifier.isStatic(field.getModifiers()) && !Objects.deepEquals(field.get(this), field.get(o))) return false;
				}
				catch (final IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
			}
			return true;
		}

		@Override
		public int hashCode()
		{
			return getClass().hashCode();
		}
	}

	/**
	 * The colours of the row: one for the connection, and optional ones for parts of it given as
	 * a path (database, group such as "$Collections", collection). A part without its own colour
	 * takes the colour of the nearest part above it.
	 */
	public final class Appearance
	{
		public Color getColor(final String... path)
		{
			for (int n = path.length; n >= 0; n--)
			{
				final RGB rgb = colors.get(String.join("/", Arrays.asList(path).subList(0, n)));
				if (rgb != null) return new Color(rgb);
			}
			return null;
		}

		public void setColor(final Color color, final String... path)
		{
			if (color == null) colors.remove(String.join("/", path));
			else colors.put(String.join("/", path), color.getRGB());
		}

		/**
		 * Removes all colours
		 */
		public void reset()
		{
			colors.clear();
		}

		/**
		 * Gives the colours of the parts below the row's own colour up, so they follow the row's
		 * colour again
		 */
		public void refresh()
		{
			colors.keySet().removeIf(path -> !path.isEmpty());
		}
	}
}
