/*
 * Changes the source collection of the host page's data masking unit as an undoable command.
 * execute checks the data masking feature and then works on the UI thread. It takes one selected
 * tree node, or a picker dialog if nothing is selected, and asks whether to rescan. It saves the
 * old source, target and mapping copy, applies the new source, saves the new state, and pushes the
 * old/new pair onto a private stack that undo and redo pop without rescanning. The host is cast to
 * several page interfaces, so it must implement all of them or a ClassCastException follows.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.datamasking.datamaskinggui.actions.ColumnPath;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.SelectionMode;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.SourceSelectionDialog;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingPageAccess;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingTabHolder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.NamespaceEndpoint;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SelectionProvider;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiThreadRunner;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoEntryFactory;
import t3.utils.undo.UndoStack;
import app.schedule.ColumnScanner;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.TableListener;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.DialogResult;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.ViewSource;
import t3.utils.sqlexport.model.SqlIdentifier;

public class SourceChangeAction implements UndoableCommand
{
	private final Composite host;
	/**
	 * A fresh random UUID is drawn when the class loads, so the id differs on each run of the
	 * program.
	 */
	public static final UUID actionId = UUID.randomUUID();
	/**
	 * Each element is a Pair whose first side is the state before a change and whose second side
	 * is the state after it.
	 */
	private final UndoStack undoStack = new UndoStack();

	public static SourceChangeAction create(Composite host)
	{
		return new SourceChangeAction(host);
	}

	private SourceChangeAction(Composite host)
	{
		this.host = host;
	}

	@Override
	public boolean execute()
	{
		if (!AppInfo.checkFeature(host.getShell(), Feature.DATA_MASKING)) {
			return false;
		}

		// The lambda reports its result through this holder, which starts as true; the method
		// returns whatever the holder contains once runInUi returns.
		AtomicBoolean added = new AtomicBoolean(true);
		((UiThreadRunner) host).runInUi(() -> {
			added.set(changeSourceFromSelection());
		});

		return added.get();
	}

	@Override
	public void undo()
	{
		if (!AppInfo.checkFeature(host.getShell(), Feature.DATA_MASKING)) {
			return;
		}

		((UiThreadRunner) host).runInUi(this::undoSourceChange);
	}

	/**
	 * Takes the newest undo entry and reapplies its "before" side; it does nothing when the stack
	 * is empty.
	 */
	private void undoSourceChange()
	{
		var entry = undoStack.pollUndo();
		if (entry.isEmpty()) {
			return;
		}

		var source = (SourceChangeEntry) ((Pair) entry.get()).getFirst();
		var colPath = source.sourceDescriptor;
		// Both flags are false, so no rescan runs. The target and the mapping that applySource
		// rebuilds are then replaced by the saved ones.
		applySource(
				colPath.getSchemaName(),
				colPath.getTableName(),
				colPath.getConnectionUuid(),
				false,
				false
		);
		((MaskingPageAccess) host).getUnit()
				.setTarget(source.target);
		((MaskingPageAccess) host).getUnit()
				.setMapping(source.mapping);
		((MaskingTabHolder) host).getMaskingViewer()
				.setSourceCollection(source.mapping);

		((MaskingPageAccess) host).getUnit()
				.getSession().getUndoLog()
				.add(UndoEntryFactory.message(
						"Undo: Changed source collection to: " + colPath.toPathString()
				));
	}

	@Override
	public void redo()
	{
		if (!AppInfo.checkFeature(host.getShell(), Feature.DATA_MASKING)) {
			return;
		}

		((UiThreadRunner) host).runInUi(this::redoSourceChange);
	}

	/**
	 * Mirrors undoSourceChange, but polls the redo side and reapplies the second, "after" entry of
	 * the pair.
	 */
	private void redoSourceChange()
	{
		var entry = undoStack.pollRedo();
		if (entry.isEmpty()) {
			return;
		}

		var source = (SourceChangeEntry) ((Pair) entry.get()).getSecond();
		var colPath = source.sourceDescriptor;
		applySource(
				colPath.getSchemaName(),
				colPath.getTableName(),
				colPath.getConnectionUuid(),
				false,
				false
		);
		((MaskingPageAccess) host).getUnit()
				.setTarget(source.target);
		((MaskingPageAccess) host).getUnit()
				.setMapping(source.mapping);
		((MaskingTabHolder) host).getMaskingViewer()
				.setSourceCollection(source.mapping);

		((MaskingPageAccess) host).getUnit()
				.getSession().getUndoLog()
				.add(UndoEntryFactory.message(
						"Redo: Changed source collection to: " + colPath.toPathString()
				));
	}

	/**
	 * With no selection the user picks the new source in a dialog; otherwise the selection itself
	 * must be a valid source.
	 */
	private boolean changeSourceFromSelection()
	{
		var shell = host.getShell();
		var selectionDelegate = ((SelectionProvider) host);
		var currentSel = selectionDelegate.getSelectedItems();
		if (currentSel.isEmpty()) {
			return changeSourceViaWizard(shell);
		}

		return changeSourceFromList(shell, currentSel);
	}

	/**
	 * Returns false without any message unless exactly one item is selected and it is a
	 * DataSourceNode. Nodes that are not collections or views, and nodes on a connection other
	 * than the job's source connection, are rejected with an error dialog. Nothing is pushed or
	 * changed in any of these cases.
	 */
	private boolean changeSourceFromList(Shell shell, List<?> currentSel)
	{
		if (currentSel.size() != 1 || !(currentSel.get(0) instanceof DataSourceNode)) {
			return false;
		}

		var selection = (DataSourceNode) currentSel.get(0);
		if (!(selection instanceof CollectionNode)
				&& !(selection instanceof ViewSource)) {
			MessageDialogs.showError(
					shell,
					"Invalid Data Masking Source",
					"The type of the selected source is not compatible with Data Masking"
			);
			return false;
		}

		if (!selection.getConnection().getId()
				.equals(((MaskingPageAccess) host).getUnit()
						.getJob()
						.getSourceConnectionId()
				)) {
			MessageDialogs.showError(
					shell,
					"Invalid Data Masking Source",
					"[OPERATION NOT SUPPORTED] The selected source belongs to a different connection."
			);
			return false;
		}

		// Ask whether to scan the new source or keep the current configuration
		var response = confirmSourceChange(shell);
		// A null response means the user pressed Cancel, so the unit is left untouched.
		if (response == null) {
			return false;
		}

		DataMaskingUnit masker = ((MaskingPageAccess) host).getUnit();
		// The old source, the old target and a copy() of the mapping are captured before
		// applySource replaces them, so undo can restore them.
		var oldDescriptor = ColumnPath.create(
				masker.getJob().getSourceConnectionId(),
				masker.getSource().getDatabase(),
				masker.getSource().getCollection()
		);
		var oldEntry = new SourceChangeEntry();
		oldEntry.sourceDescriptor = oldDescriptor;
		oldEntry.target = masker.getTarget();
		oldEntry.mapping = masker.getMapping().copy();

		NamedItem colNode = (NamedItem) selection;
		// The masked target is always reset here. Columns are rescanned only when the user chose
		// CREATE_NEW_CONFIGURATION; otherwise the current mapping is kept and renamed to the new
		// collection.
		applySource(
				colNode.getDatabaseName(),
				colNode.getName(),
				colNode.getConnection()
						.getId(),
				true,
				response.optionIndex == SourceChangeMode.CREATE_NEW_CONFIGURATION.getIndex()
		);

		var newEntry = new SourceChangeEntry();
		var newDescriptor = ColumnPath.create(
				colNode.getConnection()
						.getId(),
				colNode.getDatabaseName(),
				colNode.getName()
		);
		// The new target and mapping are read on the UI thread, after applySource has set them, so
		// the "after" side matches what the unit now holds.
		WidgetUtils.syncExec(() -> {
			newEntry.sourceDescriptor = newDescriptor;
			newEntry.target = masker.getTarget();
			newEntry.mapping = masker.getMapping().copy();
		});

		undoStack.push(Pair.create(oldEntry, newEntry));

		// UI: update the session log
		((MaskingPageAccess) host).getUnit()
				.getSession().getUndoLog()
				.add(UndoEntryFactory.message(
						"Changed source collection to: " + newDescriptor.toPathString()
				));
		return true;
	}

	/**
	 * Shows OK and Cancel buttons together with one option per SourceChangeMode, with DEFAULT
	 * preselected. It returns the full result, whose optionIndex the callers compare against
	 * CREATE_NEW_CONFIGURATION, only when button 0 (OK) was pressed; any other button returns
	 * null.
	 */
	private DialogResult confirmSourceChange(Shell shell)
	{
		var response = MessageDialogs.openWithOptions(
				shell,
				"Data Masking: Source Change",
				"You are changing the source of this Data Masking unit: do you want to scan the new source and create a default data masking configuration, or do you want to keep the current one?",
				0,
				new String[] {
						IDialogConstants.OK_LABEL,
						"Cancel"
				},
				0,
				"",
				EnumSet.allOf(SourceChangeMode.class)
						.stream()
						.map(SourceChangeMode::getDescription)
						.toArray(String[]::new),
				SourceChangeMode.DEFAULT.getIndex()
		);

		if (response.buttonIndex != 0) {
			return null;
		}
		return response;
	}

	/**
	 * The rescan choice is asked before the picker opens, so cancelling either dialog returns
	 * false with no change.
	 */
	private boolean changeSourceViaWizard(Shell shell)
	{
		var response = confirmSourceChange(shell);
		if (response == null) {
			return false;
		}

		DataMaskingUnit masker = ((MaskingPageAccess) host).getUnit();
		var oldDescriptor = ColumnPath.create(
				masker.getJob().getSourceConnectionId(),
				masker.getSource().getDatabase(),
				masker.getSource().getCollection()
		);
		// The picker opens on the current source path and cannot be edited, so the user can only
		// choose from what it lists.
		SourceSelectionDialog desirePicker = new SourceSelectionDialog(
				shell,
				SelectionMode.SOURCE,
				oldDescriptor
		);
		desirePicker.setEditable(false);
		if (desirePicker.open() != Window.OK) {
			return false;
		}

		// The old state is captured only after the picker returns OK, and before applySource
		// overwrites the source, target and mapping.
		var oldEntry = new SourceChangeEntry();
		var oldDescriptorJob = ColumnPath.create(
				masker.getJob().getSourceConnectionId(),
				masker.getSource().getDatabase(),
				masker.getSource().getCollection()
		);
		oldEntry.sourceDescriptor = oldDescriptorJob;
		oldEntry.target = masker.getTarget();
		oldEntry.mapping = masker.getMapping().copy();

		ColumnPath newDescriptor = desirePicker.getSelectedPath();
		applySource(
				newDescriptor.getSchemaName(),
				newDescriptor.getTableName(),
				newDescriptor.getConnectionUuid(),
				true,
				response.optionIndex == SourceChangeMode.CREATE_NEW_CONFIGURATION.getIndex()
		);

		var newEntry = new SourceChangeEntry();
		WidgetUtils.syncExec(() -> {
			newEntry.sourceDescriptor = newDescriptor;
			newEntry.target = masker.getTarget();
			newEntry.mapping = masker.getMapping().copy();
		});

		undoStack.push(Pair.create(oldEntry, newEntry));

		// UI: update the session log
		((MaskingPageAccess) host).getUnit()
				.getSession().getUndoLog()
				.add(UndoEntryFactory.message(
						"Changed source collection to: " + newDescriptor.toPathString()
				));
		return true;
	}

	/**
	 * Every path that changes the source goes through this method, including undo and redo. Undo
	 * and redo pass false for both flags and then overwrite the target and mapping with the saved
	 * ones.
	 */
	private void applySource(
			String schemaName,
			String tabName,
			UUID connectionUuid,
			boolean resetMaskedNamespace,
			boolean resetFields
	)
	{
		var maskingUnit = ((MaskingPageAccess) host).getUnit();

		// Source changed
		maskingUnit.setSource(new NamespaceEndpoint(schemaName, tabName, connectionUuid));
		// The target keeps the schema and connection of the source, and the collection name gets a
		// suffix; for example, a source collection "customers" gives the target
		// "customers_masked".
		if (resetMaskedNamespace) {
			maskingUnit.setTarget(
					new NamespaceEndpoint(schemaName, tabName + "_masked", connectionUuid)
			);
		}

		// Scan the new source columns and show them in the mapping view
		if (resetFields) {
			scanSourceColumns();
		}
		else {
			// Without a rescan, the existing mapping is rebuilt under the new collection name and
			// is given to both the unit and the viewer, so the two stay in sync.
			SourceCollectionRef sourceMap = SourceCollectionRef.fromMapping(maskingUnit.getMapping(), tabName);

			// Add the result to the masking configuration
			maskingUnit.setMapping(sourceMap);
			// Add the result to the viewer
			((MaskingTabHolder) host).getMaskingViewer().setSourceCollection(sourceMap);
		}
	}

	/**
	 * ColumnScanner.scan receives the host, the job mapping's source connection, and the database
	 * and collection that applySource has just set. It reports its result through the callback.
	 */
	private void scanSourceColumns()
	{
		var maskingUnit = ((MaskingPageAccess) host).getUnit();
		var maskingViewer = ((MaskingTabHolder) host).getMaskingViewer();
		BiConsumer callback = (BiConsumer<SqlIdentifier, List>) (idn, cols) -> {
			// The new mapping is built from the scanned identifier alone and replaces the previous
			// mapping entirely.
			SourceCollectionRef sourceMap = new SourceCollectionRef(idn);

			// Detach the page listener and add the result to the masking configuration
			maskingUnit.removeListener((TableListener) host);
			maskingUnit.setMapping(sourceMap);
			// Add the result to the viewer
			WidgetUtils.syncExec(() -> {
				maskingViewer.getTreeViewer().setInput(new SourceCollectionRef[] { sourceMap });
			});

			// Reattach the page listener
			maskingUnit.addListener((TableListener) host);
		};

		ColumnScanner.scan(
				this.host,
				((MaskingPageAccess) host).getUnit()
						.getJob()
						.getMapping()
						.getSourceConnection(),
				maskingUnit.getSource()
						.getDatabase(),
				maskingUnit.getSource()
						.getCollection(),
				callback
		);
	}
}
