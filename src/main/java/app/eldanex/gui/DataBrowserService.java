/*
 * Declares the data browser's service contract over connections, views, collections, indexes and
 * document operations, extending DocumentSource and redeclaring its getDocument. Methods returning
 * ListenableFuture use Guava's raw future type, so these signatures do not fix the result type.
 * Several parameters are raw types as well (List, Optional, Function, Consumer, Collection), which
 * leaves element and callback types to implementations.
 */
package app.eldanex.gui;

import com.google.common.util.concurrent.ListenableFuture;
import com.mongodb.client.model.TimeSeriesOptions;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import t3.eldanex.gui.common.ExceptionGuard;
import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.utils.gui.icons.IconLoader;
import t3.utils.connman.hosts.HostPort;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionSource;
import app.utils.connman.StatusLogger;
import t3.utils.document.Document2;
import t3.utils.document.Field2;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.ViewSource;
import t3.utils.operations.ExecOptions;
import t3.utils.operations.OperationKind;
import t3.utils.operations.ViewAction;
import t3.utils.shortcuts.Action2;
import t3.utils.opentree.ViewNode;
import t3.utils.settings.SettingsKey;
import t3.utils.undo.UndoStack;
import t3.utils.sources.DocumentSource;
import t3.utils.jsoneditor.QueryParseException;

public interface DataBrowserService extends DocumentSource
{

	public Connection3 getRootView(boolean includeStatus) ;
	
	public Connection3 getViewById(UUID id, boolean includeStatus) ;
	
	/**
	 * Raw ListenableFuture: listeners can be attached, but the value from get must be cast by the
	 * caller. The same holds for loadDocumentAsync and loadConnectionAsync.
	 */
	public ListenableFuture loadViewAsync(UUID id, boolean newView) ;
	
	public Connection3 findView(UUID id);
	
	public Connection3 findViewFor(ConnectionConfig config);
	
	public Connection3 getViewFor(ConnectionConfig config, HostPort hostPort) ;
	
	public ListenableFuture loadDocumentAsync(UUID viewId);
	
	public ListenableFuture loadConnectionAsync(ConnectionConfig config, HostPort hostPort);
	
	/**
	 * The final modifiers on these parameters do not bind implementations, because Java ignores
	 * them when checking overrides.
	 */
	public void connectWith(final ConnectionConfig connCfg, final StatusLogger logger, final HostPort hostPort, final ConnectionSource source);
	
	public boolean isSelectable(Connection3 conn);

	public void setViewData(Connection3 conn, Object data);
	
	public void refreshAll();
	
	public void deleteAll(List nodes);
	
	public void moveAll(List nodes);
	
	public void copyAll(List nodes);
	
	public void refreshCollection(CollectionNode selectedCollection);
	
	public void showDialog(ViewSource src);
	
	/**
	 * Takes both individual time-series settings and a MongoDB TimeSeriesOptions, plus an
	 * ExceptionGuard supplied by the caller; granularity is a raw Optional.
	 */
	public void createCollection(DatabaseNode databaseNode, String dialogTitle, boolean forceUnsharded, 
			long sizeInMb, long maxDocuments, String timezone, ExceptionGuard guard,
			Optional granularity, boolean expireAfterSeconds, 
			long retentionTime, TimeSeriesOptions tso);
	
	public void refreshDatabase(DatabaseNode databaseNode);
	
	public void selectNode(ConnectionNode connectionNode);
	
	public void exportAll(List nodes);
	
	public void importAll(List nodes);
	
	public void setSelectionState(List nodes, boolean selected);

	/**
	 * onSuccess and onError are a raw Function and Consumer, as are the callbacks of dropIndex,
	 * dropIndexes and runCollectionTask below, so their argument and result types are left to
	 * implementations.
	 */
	public void editIndex(Connection3 conn, String databaseName, String collName, IndexEditorModel indexModel,
						  boolean replace, String indexName, Function onSuccess, Consumer onError);
	
	public void dropIndex(Connection3 conn, String databaseName, String collName, String indexName, Function onDone);
	
	public void dropIndexes(Connection3 conn, String databaseName, String collName, Function onDone);
	
	public void runCollectionTask(Connection3 conn, String databaseName, String collName, ExceptionGuard guard, Consumer onDone);
	
	/**
	 * Redeclares DocumentSource's method together with the QueryParseException it may throw.
	 */
	@Override
	public Document2 getDocument(String collectionName) throws QueryParseException;
	
	public SettingsKey getPreferences();

	public IconLoader getImageCache();
	
	public UndoStack getUndoStack();
	
	
	public ViewNode toViewNode(Field2 field2);

	
	/**
	 * All four execute methods return boolean and share the connection, database id, collection
	 * id, operation kind, payload, guiLocation, ExecOptions and autoUndo. The data variants add an
	 * int flags, and the boolean variants replace it with flagPreserve and notifyLevel. Each has
	 * an Async-named counterpart with identical parameters.
	 */
	public boolean executeDataOp(Connection3 conn, String databaseId, String collectionId, OperationKind op,
			String payload, int guiLocation, int flags, ExecOptions execOptions, int autoUndo) ;
	
	public boolean executeDataOpAsync(Connection3 conn, String databaseId, String collectionId, OperationKind op,
											String payload, int guiLocation, int flags, ExecOptions execOptions, int autoUndo) ;

	public boolean executeBooleanOp(Connection3 conn, String databaseId, String collectionId, OperationKind op,
							String payload, boolean flagPreserve, int notifyLevel, int guiLocation, ExecOptions execOptions, int autoUndo) ;

	public boolean executeBooleanOpAsync(Connection3 conn, String databaseId, String collectionId, OperationKind op,
								 			String payload, boolean flagPreserve, 
								 			int notifyLevel, int guiLocation, ExecOptions execOptions, int autoUndo);

	/**
	 * The three list methods take a raw List. applyListChange adds a filter payload, and
	 * applyListUpdateFlags adds two booleans, for commit-replace-on-preserve and for using a
	 * session with a transaction.
	 */
	public void applyListChange(Connection3 conn, String databaseName, String collName, 
			  					OperationKind operation, List list, String filterPayload) ;

	public void applyListUpdate(Connection3 conn, String databaseName, String collName, 
								OperationKind operation, List list) ;
	
	public void applyListUpdateFlags(Connection3 conn, String databaseName, String collName, OperationKind operation, List list,
			  					   	boolean commitReplaceOnPreserveList, boolean useSessionWithTransaction);
	
	/**
	 * applyActionNamed has applyAction's parameters plus an action name; confirmAction takes the
	 * same context plus a payload and returns a boolean.
	 */
	public void applyAction(Connection3 conn, String databaseName, String collName, 
							OperationKind operation, ViewAction action) ;
	
	public void applyActionNamed(Connection3 conn, String databaseName, String collName, OperationKind operation, ViewAction action, String actionName);
	
	public void runOperation(OperationKind op);
	
	public boolean confirmAction(Connection3 conn, String databaseName, String collName, 
								 OperationKind operation, ViewAction action, String payload);
	
	public void clearCache();

	/**
	 * Returns a raw Collection, and findHandlers a raw List, so neither declares its element type.
	 */
	public Collection listAllViews();
	
	public boolean canHandle(Action2 action);
	
	public List findHandlers(Action2 action);

	
	
}
