/*
 * Adds a new field next to the selected masking field, as another child of that field's parent,
 * after the user names it in an edit dialog, and makes the addition undoable. Unlike adding a
 * child, it needs a selection and returns false without one. Each undo entry is a Pair of the
 * selected field and the new one: the new field's parent is used to detach or reattach it, and the
 * selected field's name goes into the undo-log lines. All three public operations check the
 * DATA_MASKING feature and run their work through the host's runInUi.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.datamasking.datamaskinggui.actions.EditMode;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.FieldEditDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.MaskingNodeBuilder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingField;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingPageAccess;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingTabHolder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UiThreadRunner;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoEntryFactory;
import t3.utils.undo.UndoStack;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.model.SqlIdentifierKind;

public class AddSiblingAction implements UndoableCommand
{
	/**
	 * Set once from UUID.randomUUID() when the class loads, so the value differs on each run.
	 */
	public static final UUID actionId = UUID.randomUUID();
	private final Composite host;
	private final UndoStack undoStack = new UndoStack();

	public static AddSiblingAction create(Composite host)
	{
		return new AddSiblingAction(host);
	}

	private AddSiblingAction(Composite host)
	{
		this.host = host;
	}

	@Override
	public boolean execute()
	{
		if (!AppInfo.checkFeature(host.getShell(), Feature.DATA_MASKING)) {
			return false;
		}

		// Read right after runInUi returns; it stays false unless addSiblingField has already run.
		AtomicBoolean added = new AtomicBoolean(false);
		((UiThreadRunner) host).runInUi(() -> {
			added.set(addSiblingField());
		});

		return added.get();
	}

	private boolean addSiblingField()
	{
		MaskingField selectedField = ((MaskingTabHolder) host).getMaskingViewer()
				.getSelectedField();
		if (selectedField == null) {
			return false;
		}

		var addedSibling = createSibling(selectedField);
		if (addedSibling.isPresent()) {
			var entry = addedSibling.get();
			// The selected field is kept with the new one so undo and redo can name it in their
			// log messages.
			undoStack.push(Pair.create(selectedField, entry));
			((MaskingPageAccess) host).getUnit()
					.getSession().getUndoLog()
					.add(UndoEntryFactory.messageWithDetails(
							"Add sibling field '" + entry.getIdentifier().getName() + "'",
							selectedField.getIdentifier().getName()
					));

			return true;
		}

		return false;
	}

	protected Optional<MaskingField> createSibling(MaskingField selectedField)
	{
		// Create a new field that will be added next to the selected field
		var selectedNode = selectedField;
		if (selectedNode == null) {
			return Optional.empty();
		}

		// The new field is created under this parent and later added to it, which places it beside
		// the selected node.
		var selectedParent = selectedNode.getParent();

		// Placeholder field with an empty name, edited in the dialog
		MaskingField newSibling = new MaskingField(selectedParent,
				new SqlIdentifier(null, "", SqlIdentifierKind.FIELD));
		FieldEditDialog dialog = new MaskingNodeBuilder(host.getShell(), newSibling)
				.withMode(EditMode.ADD_SIBLING)
				.build();
		// On cancel the placeholder is dropped without being added to the parent.
		if (dialog.open() != Window.OK) {
			return Optional.empty();
		}

		// Set the new name and add the sibling field to the selected one's parent
		final String newName = dialog.getFieldName();
		final List newPath = dialog.getPaths();
		newSibling.withIdentifier(new SqlIdentifier(null, newName, SqlIdentifierKind.FIELD))
				.withPaths(new LinkedHashSet<>(newPath), false)
				.refresh();
		// The new field takes the selected field's masked state, e.g. a sibling of an unmasked
		// field is added unmasked.
		selectedParent.addChild(newSibling, selectedNode.isMasked());

		// Update the viewer
		((MaskingTabHolder) host).getMaskingViewer().revealField(newSibling);
		return Optional.of(newSibling);
	}

	@Override
	public void undo()
	{
		if (!AppInfo.checkFeature(host.getShell(), Feature.DATA_MASKING)) {
			return;
		}

		((UiThreadRunner) host).runInUi(this::undoAddSibling);
	}

	private void undoAddSibling()
	{
		var entry = undoStack.pollUndo();
		if (entry.isEmpty()) {
			return;
		}

		// First is the field that was selected when the sibling was added; second is the field
		// that was added.
		var selectedSibling = (MaskingField) ((Pair) entry.get()).getFirst();
		var addedSibling = (MaskingField) ((Pair) entry.get()).getSecond();
		var parent = addedSibling.getParent();
		parent.removeChild(addedSibling);

		((MaskingPageAccess) host).getUnit()
				.getSession().getUndoLog()
				.add(UndoEntryFactory.messageWithDetails(
						"Undo: Add sibling field '" + addedSibling.getIdentifier().getName() + "'",
						selectedSibling.getIdentifier().getName()
				));
	}

	@Override
	public void redo()
	{
		if (!AppInfo.checkFeature(host.getShell(), Feature.DATA_MASKING)) {
			return;
		}

		((UiThreadRunner) host).runInUi(this::redoAddSibling);
	}

	private void redoAddSibling()
	{
		var entry = undoStack.pollRedo();
		if (entry.isEmpty()) {
			return;
		}

		var selectedSibling = (MaskingField) ((Pair) entry.get()).getFirst();
		var addedSibling = (MaskingField) ((Pair) entry.get()).getSecond();
		var parent = addedSibling.getParent();
		// The field's own masked flag is reused, so redo restores the state it had when it was
		// added.
		parent.addChild(addedSibling, addedSibling.isMasked());

		((MaskingPageAccess) host).getUnit().getSession().getUndoLog()
				.add(UndoEntryFactory.messageWithDetails(
						"Redo: Add sibling field '" + addedSibling.getIdentifier().getName() + "'",
						selectedSibling.getIdentifier().getName()
				));
	}
}
