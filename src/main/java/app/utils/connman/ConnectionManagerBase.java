/*
 * Keeps a tree of connection rows and folders as one flat ordered list in the shared store, where
 * each row points to its parent folder by id, and edits that tree: insert, move, rename, recolour,
 * delete and repair. Most editing methods follow one pattern: read the whole list with
 * getAllConnections, change it or its rows, write it back with store.setConnections, then refresh
 * the picker dialog if one is open. The picker dialog is built by prepareWindow and closed by
 * closeConnectionWindow in a finally block. Background work runs on a replaceable cached thread
 * pool whose futures are tracked to answer hasPendingTasks.
 */
package app.utils.connman;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.resourcetree.DropLocation;
import t3.utils.FeatureFlags;
import t3.utils.NamedThread;
import t3.utils.TextUtils2;
import t3.utils.connman.hosts.HostParseException;
import t3.utils.connman.hosts.HostPort;
import t3.utils.connman.storage.ConnectionList;
import t3.utils.connman.storage.SharedConnectionTree;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.text.escaping.StringEscaper;
import t3.utils.gates.ToggleGate;

public abstract class ConnectionManagerBase
{
	/**
	 * Not final because reset swaps in a fresh pool after shutting the old one down.
	 */
	private ListeningExecutorService		executor		= createExecutor();

	/**
	 * Holds the futures of every task submitted through the submit methods; reset clears it so
	 * stale futures of a killed pool no longer count as pending.
	 */
	private final FutureTracker				futures			= new FutureTracker();

	/**
	 * This class never assigns it, yet every list operation reads from and saves through it, so a
	 * subclass must set it before any of them runs.
	 */
	protected SharedConnectionTree			store;

	/**
	 * Synchronized together with the submit methods, so no task can be handed to the old pool
	 * between its shutdown and its replacement.
	 */
	public synchronized void reset()
	{
		Logger.debug("Shutting down connections in progress");
		// shutdownNow interrupts running tasks and drops queued ones; their futures are forgotten
		// on the next line.
		executor.shutdownNow();
		executor = createExecutor();
		futures.clear();
	}

	public boolean hasPendingTasks()
	{
		// True while at least one submitted task has not finished.
		return !futures.allFinished();
	}

	/**
	 * Submits a task to the executor and tracks its future
	 */
	protected final synchronized ListenableFuture submitTask(final Runnable runnable)
	{
		// The listening decorator makes submit return a ListenableFuture, so callers can attach
		// callbacks as well as wait.
		final ListenableFuture future = executor.submit(runnable);
		futures.add(future);
		return future;
	}

	protected final synchronized ListenableFuture submitTaskWithArg(final Runnable runnable, final Object arg)
	{
		// The returned future completes with arg as its result once the runnable finishes.
		final ListenableFuture future = executor.submit(runnable, arg);
		futures.add(future);
		return future;
	}

	protected final synchronized ListenableFuture submitCallable(final Callable callable)
	{
		final ListenableFuture future = executor.submit(callable);
		futures.add(future);
		return future;
	}

	/**
	 * Connect using connection item
	 */
	public abstract Future connect(ConnectionItem connectionItem, ConnectionSource source, StatusLogger startLogger);

	/**
	 * Event that handles when a connection is selected
	 */
	public abstract void closeHandle(Connection3 connectionHandle);

	/**
	 * This should be called to get a connection handle, it will display the gui.
	 */
	public Connection3 pickConnection(final Shell parentShell)
	{
		// Defaults for the shorter overloads: no lookup, not modal, actions enabled, operation
		// OTHER, no initial selection.
		return pickConnection(parentShell, null, SqlOperation.OTHER);
	}

	public Connection3 pickConnection(final Shell parentShell, final SqlOperation sqlOperation)
	{
		return pickConnection(parentShell, null, sqlOperation);
	}

	/**
	 * This should be called to get a connection handle, it will display the gui.
	 * The connectionLookup is passed on to the picker dialog.
	 */
	public Connection3 pickConnection(final Shell parentShell, final Function connectionLookup)
	{
		return pickConnection(parentShell, connectionLookup, false, true, SqlOperation.OTHER);
	}

	/**
	 * This should be called to get a connection handle, it will display the gui.
	 * The connectionLookup is passed on to the picker dialog.
	 */
	public Connection3 pickConnection(final Shell parentShell, final Function connectionLookup, final SqlOperation sqlOperation)
	{
		return pickConnection(parentShell, connectionLookup, false, true, sqlOperation);
	}

	/**
	 * This should be called to get a connection handle, it will display the gui.
	 * The connectionLookup is passed on to the picker dialog.
	 */
	public Connection3 pickConnection(final Shell parentShell, final Function connectionLookup, final boolean modal)
	{
		return pickConnection(parentShell, connectionLookup, modal, true, SqlOperation.OTHER);
	}

	public Connection3 pickConnection(final Shell parentShell, final Function connectionLookup, final boolean modal, final ConnectionItem connectionItem)
	{
		return pickConnection(parentShell, connectionLookup, modal, true, connectionItem, SqlOperation.OTHER);
	}

	/**
	 * This should be called to get a connection handle, it will display the gui.
	 * The connectionLookup is passed on to the picker dialog.
	 */
	public Connection3 pickConnection(final Shell parentShell, final Function connectionLookup, final boolean modal, final boolean actionsEnabled, final SqlOperation sqlOperation)
	{
		return pickConnection(parentShell, connectionLookup, modal, actionsEnabled, null, sqlOperation);
	}

	/**
	 * This should be called to get a connection handle, it will display the gui.
	 * The connectionLookup is passed on to the picker dialog.
	 */
	public Connection3 pickConnection(final Shell parentShell, final Function connectionLookup, final boolean modal, final boolean actionsEnabled, final ConnectionItem connectionItemToSelect, final SqlOperation sqlOperation)
	{
		// A picker that is still open is cancelled first, so a second call does not stack a window
		// on top of the first.
		if (getConnectionWindow() != null)
		{
			Logger.warn("MODAL behavior of ConnectionManagerWindow was ignored");
			getConnectionWindow().cancelPressed();
		}
		try
		{

			// prepareWindow must create the dialog before getConnectionWindow can return it; the
			// next lines dereference it without a check.
			prepareWindow(parentShell, sqlOperation);
			final ConnectionManagerDialog connectionWindow = getConnectionWindow();
			connectionWindow.setConnectionLookup(connectionLookup);
			// Broken parent links are repaired and saved before the dialog receives the list, so
			// it never shows dangling or cyclic rows.
			repairTree();
			connectionWindow.setConnections(getAllConnections());
			connectionWindow.setActionsEnabled(actionsEnabled);
			connectionWindow.setInitialConnection(connectionItemToSelect);
			// In modal mode the dialog is asked for a target first; with no target the method
			// returns null without opening, and the finally block still closes the window.
			if (modal)
			{
				final ConnectionItem connectionItem = connectionWindow.getTargetConnection();
				if (connectionItem == null) return null;

				connectionWindow.setInitialConnection(connectionItem);
			}

			// open blocks until the dialog closes; only OK yields the chosen connection, any other
			// result gives null.
			final int result = connectionWindow.open();
			return connectionWindow != null && result == Window.OK
					? connectionWindow.getConnection()
					: null;
		}
		finally
		{
			// Runs on every path, including the early null return and exceptions, so the dialog
			// never outlives this call.
			closeConnectionWindow();
		}
	}

	abstract ListenableFuture discoverReplicaSet(ConnectionConfig config, StatusLogger logger);

	public abstract boolean editConnection(UUID key, List<String> folders);

	abstract void duplicateConnection(UUID connectionId);

	abstract Pair<HostPort, String> parseConnectionString(String connectionString) throws HostParseException;

	abstract List<HostPort> parseHosts(String hosts);

	abstract ConnectionConfig findConnection(UUID connId);

	abstract String formatConnection(ConnectionConfig connection, boolean hidePwd, boolean hideUser, boolean useDb, boolean tunnel);

	abstract String formatConnections(Collection<ConnectionConfig> connections, boolean hidePwd, boolean hideUser, boolean useDb, boolean tunnel);

	abstract String formatItem(ConnectionItem result, boolean hidePwd, boolean hideUser, boolean useDb, boolean tunnel);

	protected abstract List<ConnectionConfig> filterVisible(List<ConnectionConfig> items);

	protected abstract void onVisibleChanged(List<ConnectionConfig> items);

	/**
	 * Default: never busy
	 */
	public boolean isBusy()
	{
		return false;
	}

	/**
	 * Default: not modal
	 */
	public boolean isModal()
	{
		return false;
	}

	/**
	 * Gets an empty immutable list
	 */
	public List<Connection3> getEmptyList()
	{
		return Collections.emptyList();
	}

	/**
	 * simple implementation, just passes the list to the callback
	 */
	public void handleList(final List<Connection3> list, final boolean failIfNotFound, final Shell parentShell, final Consumer<List<Connection3>> callback)
	{
		callback.accept(list);
	}

	protected abstract void prepareWindow(Shell parentShell, SqlOperation sqlOperation);

	protected abstract void closeConnectionWindow();

	protected abstract ConnectionManagerDialog getConnectionWindow();

	protected Shell getParentShell()
	{
		// Tries, in order, the picker's own shell, the display's active shell on the UI thread,
		// the main window's shell, and as a last resort a new top-level shell with no style bits.
		Shell parentShell = null;
		if (getConnectionWindow() != null && getConnectionWindow().getShell() != null)
		{
			parentShell = getConnectionWindow().getShell();
		}
		if (parentShell == null)
		{
			// Display.getCurrent is null off the UI thread, so the active-shell step is skipped
			// there.
			if (Display.getCurrent() != null)
			{
				parentShell = Display.getCurrent().getActiveShell();
			}
		}

		if (parentShell == null)
		{
			parentShell = AppWindow.getInstance()
									.getShell();
		}

		if (parentShell == null)
		{
			Logger.warn("Failed to find a parent Shell");
			parentShell = new Shell(0);
		}
		return parentShell;
	}

	abstract ConnectionItem createConnectionById(UUID id);

	protected abstract ConnectionItem createConnection();

	/**
	 * Creates a new connection item with <tt>name</tt>
	 * under <tt>parentId</tt> and adds it at the end of the list
	 */
	public void createNewConnection(final String name, final UUID parentId)
	{
		// An index of -1 falls outside 0..size in insertItem, so the new item is appended at the
		// end.
		final ConnectionItem connectionToEdit = createConnection();
		connectionToEdit.setName(name);
		connectionToEdit.setParentId(parentId);
		connectionToEdit.setNew(true);
		insertItem(connectionToEdit, -1);
	}

	/**
	 * Connect using connection id
	 */
	public abstract ListenableFuture startConnection(UUID id, Shell parentShell, ConnectionSource source);

	/**
	 * False when the target is one of the items or lies below one of them
	 */
	public boolean canMoveInto(final UUID targetId, final List<UUID> ids)
	{
		// Returns false when the target is one of the moved ids or a descendant of one. Example:
		// moving folder F into its child folder G finds G among F's descendants and returns false;
		// an empty ids list returns true.
		final List<ConnectionItem> rows = getAllConnections();
		for (final UUID id : ids)
		{
			final ConnectionItem item = findById(id);
			// An id with no row still fails when it equals the target, but cannot contribute
			// descendants.
			if (Objects.equals(id, targetId) || item != null && ConnectionItem.collectDescendants(item, rows).stream().anyMatch(row -> row.getId().equals(targetId))) return false;
		}
		return true;
	}

	/**
	 * Returns false if there is no clash or the existing connection was overwritten, and true if caller should cancel
	 */
	public boolean handleNameClash(final UUID newParentId, final UUID idForIdEquality, final String newName, final Shell parentShell)
	{
		// Example: renaming to "Prod" in a folder that already holds "prod " clashes, since names
		// are trimmed and compared ignoring case; folders and the row with idForIdEquality are not
		// counted.
		final ConnectionItem existingConnection = findNameClash(newParentId, idForIdEquality, newName);
		if (existingConnection == null)
		{
			return false;
		}
		else if (AppWindow.getInstance()
							.getController()
							.isConnectionOpen(existingConnection.getId()))
		{
			MessageDialogs.showWarning(parentShell, "Connection name already exists", String.format("A connection named '%s' already exists in this folder and is open in the connection tree. Please use a different name.", existingConnection.getName()));
			return true;
		}
		else
		{
			final boolean confirmed = confirmOverwrite(parentShell, existingConnection);
			// Inverted because the return value means cancel: confirming the overwrite deletes the
			// old connection and lets the caller go on.
			return !confirmed;
		}
	}

	private boolean confirmOverwrite(final Shell parentShell, final ConnectionItem conn)
	{
		final boolean overwriteConfirmed = MessageDialogs.confirm(parentShell, "Connection name already exists", String.format("A connection named '%s' already exists in this folder, do you want to overwrite the existing connection?", conn.getName()), "Overwrite");
		if (overwriteConfirmed)
		{
			// The existing connection is removed at once, before the caller writes the renamed or
			// new one.
			removeConnection(conn);
		}
		return overwriteConfirmed;
	}

	private ConnectionItem findNameClash(final UUID targetId, final UUID idForIdEquality, final String newName)
	{
		for (final ConnectionItem connectionItem : getAllConnections())
		{
			// newName must be non-null, as it is trimmed without a check.
			if (Objects.equals(targetId, connectionItem.getGroupId())
					&& !connectionItem.isFolder()
					&& !connectionItem.getId()
										.equals(idForIdEquality)
					&& newName.trim()
								.equalsIgnoreCase(connectionItem.getName()
																.trim()))
			{
				return connectionItem;
			}
		}
		return null;
	}

	void removeConnection(final ConnectionItem connectionItem)
	{
		// Goes through removeConnections so hooks, saving and the window refresh happen the same
		// way as for bulk deletes.
		removeConnections(new SingleConnectionList(this, connectionItem));
	}

	void removeConnections(final List<ConnectionItem> connectionsToRemove)
	{
		final List<ConnectionItem> allConnections = getAllConnections();

		/*
		 * Collect all descendants of the folders being removed
		 */
		final Queue<UUID> idQueue = new LinkedList<>();
		// Seeds a breadth-first walk with the folders being removed; plain connections have no
		// children to collect.
		for (final ConnectionItem connection : connectionsToRemove)
		{
			if (connection.isFolder())
			{
				idQueue.add(connection.getId());
			}
		}
		while (!idQueue.isEmpty())
		{
			final UUID idToRemove = idQueue.remove();
			for (final ConnectionItem connection : allConnections)
			{
				if (idToRemove.equals(connection.getGroupId()))
				{
					// Descendants are appended to the caller's list itself, so after the call that
					// list holds every removed row and the list passed in must accept additions.
					connectionsToRemove.add(connection);
					if (connection.isFolder())
					{
						// Nested folders are queued too; example: removing F with child folder G
						// and G's connection c queues F, then adds G and queues it, then adds c.
						idQueue.add(connection.getId());
					}
				}
			}
		}
		/*
		 * Handle the onRemoving Hook
		 */
		onRemoving(connectionsToRemove);
		/*
		 * Remove the rows from allConnections whose ids are in connectionsToRemove
		 *
		 * Matched by id rather than by instance
		 */
		for (final ConnectionItem connection : connectionsToRemove)
		{
			final UUID idToRemove = connection.getId();
			for (int i = 0; i < allConnections.size(); i++)
			{
				if (allConnections.get(i)
									.getId()
									.equals(idToRemove))
				{
					// Only the first row with each id is removed, and the break keeps the loop
					// index valid after the removal.
					allConnections.remove(i);
					break;
				}
			}
		}
		// The shortened list is written back before the window is refreshed, so the window shows
		// the saved state.
		store.setConnections(allConnections);

		if (getConnectionWindow() != null)
		{
			getConnectionWindow().setConnections(getAllConnections());
		}
	}

	/**
	 * Hook for subtypes, called with the connections about to be removed
	 */
	protected void onRemoving(final List<ConnectionItem> connectionItem)
	{
		// intentionally blank
	}

	void renameConnection(final ConnectionItem connection, final String name)
	{
		/*
		 * Find the stored item by id and rename it together with the given one
		 */
		final List<ConnectionItem> allConnections = getAllConnections();
		for (final ConnectionItem aConnection : allConnections)
		{
			// Matching by id lets a detached copy be renamed; both the stored row and the passed
			// object get the name, and if no row matches neither is renamed but the list is still
			// saved.
			if (Objects.equals(aConnection.getId(), connection.getId()))
			{
				aConnection.setName(name);
				connection.setName(name);
				break;
			}
		}
		store.setConnections(allConnections);
	}

	void removeById(final UUID id)
	{
		removeConnection(findById(id));
	}

	public void openForEditing(final ConnectionItem connection)
	{
		try
		{
			prepareWindow(getParentShell(), SqlOperation.OTHER);
			final ConnectionManagerDialog connectionWindow = getConnectionWindow();
			// The cast picks the Function overload of setConnectionLookup for the null argument.
			connectionWindow.setConnectionLookup((Function) null);
			repairTree();
			connectionWindow.setConnections(getAllConnections());
			connectionWindow.setActionsEnabled(false);
			// Appends the row through the subclass hook while the dialog exists; the finally block
			// then closes the window.
			addAt(connection, -1);
		}
		finally
		{
			closeConnectionWindow();
		}
	}

	protected abstract void addAt(ConnectionItem connection, int index);

	public void moveConnection(final ConnectionItem newParent, final List<UUID> ids, final DropLocation position)
	{
		// A null parent is passed on as a null id, which moveConnections treats as a move to the
		// local root.
		moveConnections(newParent == null
				? null
				: newParent.getId(), ids, position);
	}

	public void moveConnections(final UUID newParentUuid, final List<UUID> ids, final DropLocation position)
	{
		ConnectionItem movedRowForSelection = null;

		final List<ConnectionItem> rowsAfterMoving = getAllConnections();
		/*
		 * Elements of ids may be null, they are skipped in the loop
		 */
		if (ids == null || ids.isEmpty()) return;

		for (final UUID idToMove : ids)
		{
			ConnectionItem newBeforeItem = null;
			int indexToAdd = -1;
			int rowIndexToMove = -1;
			// Reset per id, so the row selected in the window at the end is whatever the last
			// processed id left here.
			movedRowForSelection = null;
			if (idToMove == null) continue;

			/*
			 * newParent can be null
			 * This is a special case:
			 * the row is moved to the local root,
			 * at the end of the list
			 */
			if (newParentUuid == null)
			{
				// Root case: the row takes the local root as parent and is moved to the end; it is
				// appended before remove(i), which is safe because i is below the old size.
				for (int i = 0; i < rowsAfterMoving.size(); i++)
				{
					if (idToMove.equals(rowsAfterMoving.get(i)
														.getId()))
					{
						movedRowForSelection = rowsAfterMoving.get(i);
						movedRowForSelection.setParentId(store.getLocalRootId());
						rowsAfterMoving.add(movedRowForSelection);
						rowsAfterMoving.remove(i);
						break;
					}
				}
			}
			else
			{
				for (int i = 0; i < rowsAfterMoving.size(); i++)
				{
					final ConnectionItem connectionFile = rowsAfterMoving.get(i);
					if (idToMove.equals(connectionFile.getId()))
					{
						rowIndexToMove = i;
						movedRowForSelection = connectionFile;
					}
					// For AS_FIRST_CHILD the anchor is the first row whose parent is the target
					// folder, and the moved row goes before it; a folder with no children yields
					// no anchor and the id is skipped.
					if (position == DropLocation.AS_FIRST_CHILD)
					{
						if (newBeforeItem == null && Objects.equals(newParentUuid, connectionFile.getGroupId()))
						{
							indexToAdd = i;
							newBeforeItem = connectionFile;
						}
					}
					else if (Objects.equals(newParentUuid, connectionFile.getId()))
					{
						indexToAdd = i;
						newBeforeItem = connectionFile;
					}
					/*
					 * optimization
					 */
					if (movedRowForSelection != null && newBeforeItem != null)
					{
						break;
					}
				}

				// Skips the id when the row or anchor is missing, when a row is dropped on itself,
				// or when it is dropped ON its current parent.
				if (null == movedRowForSelection || null == newBeforeItem || movedRowForSelection == newBeforeItem || position == DropLocation.ON && newBeforeItem.getId()
																																							.equals(movedRowForSelection.getGroupId()))
				{
					continue;
				}
				else if (!newBeforeItem.isOriginal())
				{
					/*
					 * The target is not an original item, abort without saving
					 */
					return;
				}

				if (!movedRowForSelection.isOriginal())
				{
					/*
					 * Move the original item
					 */
					movedRowForSelection = movedRowForSelection.getOriginal();
				}

				// Dropping ON a folder moves the row into it at the end of the list; dropping ON a
				// plain connection falls to the next branch and places the row before it as a
				// sibling.
				if (position == DropLocation.ON && newBeforeItem.isFolder())
				{
					rowsAfterMoving.remove(rowIndexToMove);
					movedRowForSelection.setParentId(newBeforeItem.getId());
					rowsAfterMoving.add(movedRowForSelection);
				}
				else if (position == DropLocation.BEFORE || position == DropLocation.ON || position == DropLocation.AS_FIRST_CHILD)
				{
					rowsAfterMoving.remove(rowIndexToMove);
					movedRowForSelection.setParentId(newBeforeItem.getGroupId());
					/*
					 * removing a row before the target shifts the target one place left
					 */
					if (rowIndexToMove < indexToAdd)
					{
						indexToAdd--;
					}
					rowsAfterMoving.add(indexToAdd, movedRowForSelection);
				}
				else if (position == DropLocation.AFTER)
				{
					rowsAfterMoving.remove(rowIndexToMove);
					movedRowForSelection.setParentId(newBeforeItem.getGroupId());
					if (rowIndexToMove < indexToAdd)
					{
						indexToAdd--;
					}
					// Same shift as above, then one past the anchor; moving A AFTER C in [A,B,C,D]
					// gives [B,C,A,D].
					rowsAfterMoving.add(indexToAdd + 1, movedRowForSelection);
				}
			}
		}

		/*
		 * Reset connections
		 */
		store.setConnections(rowsAfterMoving);
		if (getConnectionWindow() != null)
		{
			getConnectionWindow().setConnectionsWithSelection(getAllConnections(), movedRowForSelection);
		}
	}

	public void insertAndSelect(final int insertAt, final List<ConnectionItem> items)
	{
		insertAllAt(insertAt, items);
		// getConnectionWindow is dereferenced without a check here and in insertAllAt, so both
		// need an open picker.
		getConnectionWindow().selectItems(items);
	}

	public void insertAllAt(final int index, final List<ConnectionItem> itemsToInsert)
	{
		final List<ConnectionItem> allConnections = getAllConnections();
		// Any index outside 0..size, such as -1, appends instead of throwing.
		if (index >= 0 && index <= allConnections.size())
		{
			allConnections.addAll(index, itemsToInsert);
		}
		else
		{
			allConnections.addAll(itemsToInsert);
		}
		store.setConnections(allConnections);
		getConnectionWindow().setConnections(getAllConnections());
	}

	protected void insertItem(final ConnectionItem itemToInsert, final int index)
	{
		final List<ConnectionItem> allConnections = getAllConnections();
		// Example: with 3 rows, index 3 appends at the end and index 7 also appends through the
		// else branch.
		if (index >= 0 && index <= allConnections.size())
		{
			allConnections.add(index, itemToInsert);
		}
		else
		{
			allConnections.add(itemToInsert);
		}
		store.setConnections(allConnections);
		if (getConnectionWindow() != null)
		{
			getConnectionWindow().setConnectionsWithSelection(getAllConnections(), itemToInsert);
		}
	}

	public void insertItems(final int insertAt, final ConnectionItem... items)
	{
		insertAndSelect(insertAt, Arrays.asList(items));
	}

	/*
	 * Shared methods
	 */
	public List<ConnectionItem> getAllConnections()
	{
		return store.getConnections();
	}

	List<ConnectionConfig> getConnections()
	{
		// The same list under an unchecked raw-type cast.
		return (List) getAllConnections();
	}

	protected Shell getShell()
	{
		return getParentShell();
	}

	/**
	 * Connects the item in the background; the task shows the progress and gets the outcome
	 */
	public Future<Connection3> submitConnect(final ConnectionItem item, final ConnectionSource source, final ConnectTask task)
	{
		// The task serves as the StatusLogger of connect; its progress view is opened only when
		// connect returns a future.
		final Future<Connection3> future = connect(item, source, task);
		if (future != null) task.open();
		return future;
	}

	/**
	 * Gives the item and the rows below it the colour and saves them
	 */
	public void setColor(final ConnectionItem connectionItem, final Color color)
	{
		final List<ConnectionItem> rows = getAllConnections();
		// The item itself is added so it is coloured along with everything below it.
		final List<ConnectionItem> changed = ConnectionItem.collectDescendants(connectionItem, rows);
		changed.add(connectionItem);
		for (final ConnectionItem row : rows)
		{
			// Rows are matched by the list's contains check, so an equal row in the store is
			// coloured, not only the same instance.
			if (changed.contains(row))
			{
				row.getAppearance().setColor(color);
				row.getAppearance().refresh();
			}
		}
		store.setConnections(rows);
		if (getConnectionWindow() != null)
		{
			getConnectionWindow().setConnectionsWithSelection(getAllConnections(), connectionItem);
		}
	}

	/**
	 * returns the names of the actions that are valid for a given connection id
	 */
	public List<String> getConnectionNames(final UUID id)
	{
		// Collects the descriptions of the actions enabled for the row; an unknown id gives an
		// empty list, and actions whose description is null are left out.
		final List<String> context = new ArrayList<>();
		final ConnectionItem conn = findById(id);
		if (conn == null) return context;
		for (final ConnectionAction act : getFilters())
		{
			if (act.isEnabledFor(conn))
			{
				final String name = act.describe(conn);
				if (name != null)
				{
					context.add(name);
				}
			}
		}
		return context;
	}

	/**
	 * Catches breaks in the tree, - including cutting cycles, fixes dangling parents
	 */
	protected void repairTree()
	{
		final List<ConnectionItem> items = getAllConnections();
		/*
		 * Check for dangling parents
		 */
		boolean madeChanges = false;
		// Index by id so each parent lookup in the next loop is a map hit instead of a list scan.
		final Map<UUID, ConnectionItem> rowById = new HashMap<>();
		for (final ConnectionItem item : items)
		{
			rowById.put(item.getId(), item);
		}

		for (final ConnectionItem item : items)
		{
			final UUID parent = item.getGroupId();
			if (parent != null)
			{
				final ConnectionItem parentItem = rowById.get(parent);
				if (parentItem == null)
				{
					Logger.error("Detected dangling connection: " + item.getId()
																			.toString() + " " + parent.toString() + " ... fixed");
					madeChanges = true;
					// A row whose parent is missing or is not a folder is moved to the top level
					// by clearing its parent.
					item.setParentId((UUID) null);
				}
				else if (!parentItem.isFolder())
				{
					Logger.error("Detected parent that isn't a folder: " + item.getId()
																					.toString() + " " + parent.toString() + " ... fixed");
					madeChanges = true;
					item.setParentId((UUID) null);
				}
			}
		}
		// Folders cut out of a cycle are reattached here; once a team root is met in list order
		// with team sharing on, later folders are reattached under that team root instead.
		UUID parentUuid = store.getLocalRootId();
		for (final ConnectionItem item : items)
		{
			if (FeatureFlags.TEAM_SHARING.isEnabled() && item.isTeamRoot())
			{
				parentUuid = item.getId();
			}
			else if (item.isFolder())
			{
				try
				{
					// checkForCycles signals a loop by throwing IllegalStateException, which is
					// caught to cut the loop at this folder.
					item.checkForCycles(items);
				}
				catch (final IllegalStateException e)
				{
					Logger.error("Cutting folder cycle at " + item.getId()
																	.toString());
					madeChanges = true;
					item.setParentId(parentUuid);
				}
			}
		}
		// Saves only when something was fixed, so a sound tree is not rewritten on every picker
		// open.
		if (madeChanges)
		{
			store.setConnections(items);
		}
	}

	public boolean hasConnection(final UUID id)
	{
		return findById(id) != null;
	}

	public ConnectionItem findById(final UUID id)
	{
		// Returns the first row with that id; a null id matches only rows whose id is null, and no
		// match gives null.
		return getAllConnections().stream()
									.filter(el -> Objects.equals(id, el.getId()))
									.findFirst()
									.orElse(null);
	}

	/**
	 * Template for filtering the connections list
	 */
	protected List<ConnectionItem> filterList(final List<ConnectionItem> connections)
	{
		return connections;
	}

	protected void applyColor(final ConnectionItem connectionItem, final Color color)
	{
		final List<ConnectionItem> allConnections = getAllConnections();
		final Queue<ConnectionItem> queue = new LinkedList<>();
		// Breadth-first from the given item down through all its descendants; it only changes the
		// rows in memory and neither saves the store nor refreshes the window.
		queue.add(connectionItem);

		while (!queue.isEmpty())
		{
			final ConnectionItem current = queue.poll();
			current.getAppearance()
					.setColor(color);
			current.getAppearance()
					.refresh();

			for (final ConnectionItem connection : allConnections)
			{
				if (current.getId()
							.equals(connection.getGroupId()))
				{
					queue.add(connection);
				}
			}
		}
	}

	public void deleteConnections(List<ConnectionItem> connectionItems)
	{
		String confirmationMessage;
		// One item gets a detailed prompt, with name, address and details for a connection and
		// only the name for a folder; several items get a count.
		if (connectionItems.size() == 1)
		{
			if (connectionItems.get(0)
								.isFolder())
			{
				confirmationMessage = String.format("You are about to permanently delete:%n[\"%s\"] %n%nAre you sure?", connectionItems.get(0)
																																			.getName());
			}
			else
			{
				confirmationMessage = String.format("You are about to permanently delete:%n[\"%s\" %s %s] %n%nAre you sure?", connectionItems.get(0)
																																	.getName(),
							connectionItems.get(0)
											.getAddress(false),
							connectionItems.get(0)
											.getDetails());
			}

		}
		else
		{
			confirmationMessage = "You are about to permanently delete " + connectionItems.size() + " selected items.\n\nAre you sure?";
		}
		boolean okToContinue = MessageDialogs.confirm(getParentShell(), "Delete Connection(s)?", confirmationMessage);
		if (okToContinue)
		{
			// Open connections cannot be deleted until they are closed, so they are asked about
			// separately.
			final List<ConnectionItem> openConnectionList = connectionItems
																			.stream()
																			.filter(connection -> AppWindow.getInstance()
																											.getController()
																											.isConnectionOpen(connection.getId()))
																			.toList();
			if (!openConnectionList.isEmpty())
			{
				final String objectName = TextUtils2.pluralize("connection", openConnectionList.size());
				final String promptMsg = String.format("Deleting a connection is not possible while it is open in the connection tree. Do you wish to close the %s?", objectName);
				final boolean closeConfirmed = MessageDialogs.confirm(getParentShell(), StringUtils.capitalize(objectName) + " currently in use", promptMsg, "Close " + objectName);
				final List<ConnectionItem> connectionsToRemove = new ArrayList<>();
				if (closeConfirmed)
				{
					// connections that could not be closed are kept
					openConnectionList.forEach(c -> {
						if (!AppWindow.getInstance()
										.getController()
										.closeConnection(c.getId()))
						{
							// Connections whose close call fails are kept out of the deletion;
							// those that close are deleted.
							connectionsToRemove.add(c);
						}
					});
				}
				else
				{
					// Declining to close keeps every open connection and still deletes the rest.
					connectionItems.removeAll(openConnectionList);
				}
				if (!connectionsToRemove.isEmpty())
				{
					connectionItems.removeAll(connectionsToRemove);
				}
			}
		}
		// An empty list can be left once all items were open and kept, so nothing is removed then.
		if (okToContinue && !connectionItems.isEmpty())
		{
			removeConnections(connectionItems);
		}

		// Audits every item left in the list, with okToContinue as the outcome; when the first
		// prompt is declined the list is unchanged and every item is logged as not deleted.
		for (final ConnectionItem connectionItem : connectionItems)
		{
			if (ToggleGate.isAuditEnabled())
			{
				AuditLog.recordAudit(ZonedDateTime.now(), "Connection Manager", connectionItem.getName(), connectionItem.isFolder()
																																? "Delete Folder"
																																: "Delete Connection", okToContinue);
			}
		}
	}

	/**
	 * Asks for a new folder name and renames the folder if the name is free at its level
	 */
	public boolean renameFolder(final ConnectionItem connectionItemToRename, final List<ConnectionItem> allConnections)
	{
		final String title = "Rename Connection Folder";
		String newName;
		final String prompt = "Please enter the new name of this connection folder:";
		// A non-null validator result marks InputDialog input as invalid, so whitespace-only names
		// keep OK disabled with an empty message.
		final InputDialog dlg = new RenameConnectionDialog(this, getParentShell(), title, prompt, "", newValue -> newValue.trim()
																															.isEmpty()
				? ""
				: null, connectionItemToRename);
		if (dlg.open() == Window.OK)
		{
			newName = dlg.getValue();

			if (StringUtils.isBlank(newName))
			{
				return false;
			}

			// The name is escaped before the clash check, so it is compared in the same form it is
			// stored in.
			newName = StringEscaper.escape(newName.trim());

			UUID parentUuid = connectionItemToRename.getGroupId();
			// check against root nodes at team level
			if (FeatureFlags.TEAM_SHARING.isEnabled() && parentUuid == null)
			{
				// With team sharing on, top-level folders are checked against rows under the local
				// root instead of rows with no parent.
				parentUuid = getStore().getLocalRootId();
			}

			// A change only in case of the folder's own name is allowed without checking for a
			// clash.
			if (!newName.equalsIgnoreCase(connectionItemToRename.getName()) && isNameTaken(parentUuid, newName, allConnections))
			{
				MessageDialog.openInformation(getParentShell(), title, "A folder by the name of '" + newName + "' already exists at this level.");
				return false;
			}

			renameConnection(connectionItemToRename, newName);
		}
		else
		{
			return false;
		}
		return true;
	}

	public boolean isNameTaken(final UUID parentUuid, final String value, final List<ConnectionItem> connectionsFromSource)
	{
		// Defaults to comparing against folders only.
		return isNameTaken(parentUuid, value, connectionsFromSource, true);
	}

	public boolean isNameTaken(final UUID parentUuid, final String value, final List<ConnectionItem> connectionsFromSource, final boolean isFolder)
	{
		if (value == null) return false;
		final String newValue = value.trim()
										.toLowerCase();
		// The reserved text "<root level>" counts as taken at the top level, compared trimmed and
		// ignoring case.
		if (parentUuid == null && "<root level>".equals(newValue)) return true;

		for (final ConnectionItem item : connectionsFromSource)
		{
			// Only rows of the same kind under the same parent clash; example: a folder "Dev" and
			// a connection "dev" in one folder do not clash.
			if (isFolder == item.isFolder() && Objects.equals(parentUuid, item.getGroupId()) && newValue.equals(item.getName()
																											.trim()
																											.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a cached thread pool with named threads
	 */
	protected ListeningExecutorService createExecutor()
	{
		// A cached pool starts threads on demand and reuses idle ones; every thread carries the
		// same name.
		return MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(r -> new NamedThread(r, "Connection Manager Thread")));
	}

	public abstract ConnectionList getConnectionList();

	public SharedConnectionTree getStore()
	{
		return store;
	}

	protected abstract List<? extends ConnectionAction> getFilters();

	protected boolean reparent(final ConnectionItem connectionItem, final UUID id, final UUID parentUuid)
	{
		final List<ConnectionItem> allConnections = getAllConnections();
		ConnectionItem row = null;
		for (final ConnectionItem origConn : allConnections)
		{
			if (id.equals(origConn.getId()))
			{
				// The stored row found by id takes the fields of the given item, so edits to a
				// detached copy land in the store.
				origConn.updateFrom(connectionItem, false);
				row = origConn;
				break;
			}
		}

		// An unknown id returns false before anything is saved.
		if (row == null) return false;
		final UUID oldParent = row.getGroupId();
		row.setParentId(parentUuid);
		store.setConnections(allConnections);

		if (getConnectionWindow() != null)
		{
			getConnectionWindow().setConnectionsWithSelection(getAllConnections(), row);
		}

		// When the parent changed, the row is also passed through moveConnection with its new
		// parent as the ON target.
		if (!Objects.equals(oldParent, parentUuid))
		{
			// When parentUuid has no row, findById gives null and moveConnections takes its root
			// branch, moving the row to the end of the list under the local root.
			moveConnection(findById(parentUuid), Collections.singletonList(row.getId()), DropLocation.ON);
		}

		return true;
	}

}
