package t3.utils.connman.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionItem;
import t3.utils.AppDirectories;
import t3.utils.crypto.EncryptionKey;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Connection rows saved as XML in a file of the settings folder. Each save keeps the file it
 * replaces as a ".bak" file, the legacy file, until deleteLegacyFiles() removes it.
 */
public abstract class ConnectionList<T extends ConnectionItem> {
	private final Shell shell;
	private final boolean readOnly;
	private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param shell parent for error messages, or null to only log them
	 * @param readOnly true to never write the file
	 */
	protected ConnectionList(Shell shell, boolean readOnly) {
		this.shell = shell;
		this.readOnly = readOnly;
	}

	/** The name of the file in the settings folder. */
	protected abstract String getFileName();

	protected Path getFile() {
		return AppDirectories.getSettingsPath(getFileName());
	}

	private Path getLegacyFile() {
		Path file = getFile();
		return file == null ? null : file.resolveSibling(getFileName() + ".bak");
	}

	/** The saved rows, read anew from the file. */
	public synchronized List<T> loadConnections() {
		Path file = getFile();
		if (file == null || !Files.isRegularFile(file)) {
			return new ArrayList<>();
		}
		try {
			return (List<T>) ConnectionConfig.xstream().fromXML(Files.readString(file, StandardCharsets.UTF_8));
		} catch (Exception e) {
			report("Cannot read the saved connections from " + file + "; it is kept as " + getFileName() + ".corrupt", e);
			try {
				Files.copy(file, file.resolveSibling(getFileName() + ".corrupt"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException copyError) {
				Logger.error(copyError);
			}
			return new ArrayList<>();
		}
	}

	/** Replaces the saved rows with the given ones, in their order. */
	public synchronized void storeEach(List<? extends ConnectionItem> items) {
		Path file = getFile();
		if (readOnly || file == null) {
			return;
		}
		try {
			Files.createDirectories(file.getParent());
			Path temp = file.resolveSibling(getFileName() + ".tmp");
			Files.writeString(temp, ConnectionConfig.xstream().toXML(new ArrayList<>(items)), StandardCharsets.UTF_8);
			if (Files.exists(file)) {
				Files.move(file, getLegacyFile(), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			report("Cannot save the connections to " + file, e);
			return;
		}
		listeners.forEach(ConnectionListener::connectionsChanged);
	}

	/** Loads the rows by id, lets the consumer change the map and saves the result. */
	public synchronized void updateConnections(Consumer<Map<UUID, T>> update) {
		Map<UUID, T> map = new LinkedHashMap<>();
		loadConnections().forEach(item -> map.put(item.getId(), item));
		update.accept(map);
		storeEach(new ArrayList<>(map.values()));
	}

	/** The saved connections without folders, the most recently used first. */
	public List<T> getSortedConnections() {
		return loadConnections().stream().filter(c -> !c.isFolder())
				.sorted(Comparator.comparing(ConnectionItem::getLastUsed, Comparator.nullsLast(Comparator.reverseOrder())))
				.collect(Collectors.toList());
	}

	public boolean connectionsExist() {
		return loadConnections().stream().anyMatch(c -> !c.isFolder());
	}

	/** True when every saved password can be decrypted with the current key. */
	public boolean isStorageKeyValid() {
		try {
			for (T item : loadConnections()) {
				item.getAuthSettings().getPassword().getPlainText();
			}
			return true;
		} catch (Exception e) {
			Logger.warn(e, "Saved connections don't match the current key");
			return false;
		}
	}

	/** Re-encrypts the saved passwords from the old key to the new one. */
	public synchronized void rekey(EncryptionKey oldKey, EncryptionKey newKey) {
		List<T> items = loadConnections();
		items.forEach(item -> item.rekey(oldKey, newKey));
		storeEach(items);
	}

	public boolean hasLegacyFiles() {
		Path legacy = getLegacyFile();
		return legacy != null && Files.exists(legacy);
	}

	public void deleteLegacyFiles() {
		try {
			Path legacy = getLegacyFile();
			if (legacy != null) {
				Files.deleteIfExists(legacy);
			}
		} catch (IOException e) {
			report("Cannot delete the old connection file", e);
		}
	}

	public void addListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}

	private void report(String message, Exception e) {
		Logger.error(e, message);
		if (shell != null && !shell.isDisposed()) {
			MessageDialogs.showError(shell, "Saved Connections", message, e);
		}
	}
}
