/*
 * Adds a child field under the selected masking field, or under the root field when nothing is
 * selected, after the user names it in an edit dialog, and makes that addition undoable. execute,
 * undo and redo each check the DATA_MASKING feature and then do their work through the host's
 * runInUi. The added field is pushed on a private UndoStack: undo takes it off and detaches it
 * from its parent, redo reattaches it, and each step writes a line to the session's undo log. The
 * host must also implement UiThreadRunner, MaskingTabHolder and MaskingPageAccess, or the casts
 * fail.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.datamasking.datamaskinggui.actions.EditMode;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.FieldEditDialog;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.MaskingNodeBuilder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldListener;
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

public class AddChildAction implements UndoableCommand
{
	/**
	 * Set once from UUID.randomUUID() when the class loads, so the value differs on each run of
	 * the program.
	 */
	public static final UUID actionId = UUID.randomUUID();
	private final Composite host;
	/**
	 * Holds the added fields and belongs to this instance, so undo and redo only see additions
	 * made through this same object.
	 */
	private final UndoStack undoStack = new UndoStack();

	public static AddChildAction create(Composite host)
	{
		return new AddChildAction(host);
	}

	private AddChildAction(Composite host)
	{
		this.host = host;
	}

	@Override
	public boolean execute()
	{
		if (!AppInfo.checkFeature(host.getShell(), Feature.DATA_MASKING)) {
			return false;
		}

		// The flag is read as soon as runInUi returns, so the result stays false unless the lambda
		// has run by then.
		AtomicBoolean added = new AtomicBoolean(false);
		((UiThreadRunner) host).runInUi(() -> {
			added.set(addChildField());
		});

		return added.get();
	}

	private boolean addChildField()
	{
		MaskingField selectedField = ((MaskingTabHolder) host).getMaskingViewer()
				.getSelectedField();
		// With no selection the child goes under the root field; with neither a selection nor a
		// root, nothing is added and false is returned.
		if (selectedField == null) {
			selectedField = ((MaskingTabHolder) host).getMaskingViewer()
					.getRootField();
			if (selectedField == null) {
				return false;
			}
		}

		var addedChild = createChild(selectedField);
		if (addedChild.isPresent()) {
			var entry = addedChild.get();
			// The field itself is the undo entry; its parent link is what undo and redo use to
			// find where to detach or reattach it.
			undoStack.push(entry);
			((MaskingPageAccess) host).getUnit()
					.getSession().getUndoLog()
					.add(UndoEntryFactory.messageWithDetails(
							"Add child field '" + entry.getIdentifier().getName() + "'",
							entry.getParent().getIdentifier().getName()
					));

			return true;
		}

		return false;
	}

	@Override
	public void undo()
	{
		if (!AppInfo.checkFeature(host.getShell(), Feature.DATA_MASKING)) {
			return;
		}

		((UiThreadRunner) host).runInUi(this::undoAddChild);
	}

	private void undoAddChild()
	{
		// With nothing to undo, the tree and the log stay unchanged.
		var entry = undoStack.pollUndo();
		if (entry.isEmpty()) {
			return;
		}

		var addedField = (MaskingField) entry.get();
		var parent = addedField.getParent();
		parent.removeChild(addedField);

		((MaskingPageAccess) host).getUnit()
				.getSession().getUndoLog()
				.add(UndoEntryFactory.messageWithDetails(
						"Undo: Add child field '" + addedField.getIdentifier().getName() + "'",
						parent.getIdentifier().getName()
				));
	}

	@Override
	public void redo()
	{
		if (!AppInfo.checkFeature(host.getShell(), Feature.DATA_MASKING)) {
			return;
		}

		((UiThreadRunner) host).runInUi(this::redoAddChild);
	}

	private void redoAddChild()
	{
		var entry = undoStack.pollRedo();
		if (entry.isEmpty()) {
			return;
		}

		var addedChild = (MaskingField) entry.get();
		var parent = addedChild.getParent();
		// Reuses the masked flag the field already carries, so redo restores the state chosen in
		// the dialog.
		parent.addChild(addedChild, addedChild.isMasked());

		((MaskingPageAccess) host).getUnit().getSession().getUndoLog()
				.add(UndoEntryFactory.messageWithDetails(
						"Redo: Add child field '" + addedChild.getIdentifier().getName() + "'",
						parent.getIdentifier().getName()
				));
	}

	protected Optional<MaskingField> createChild(MaskingField selectedField)
	{
		// Create a new child field that will be added to selected field
		var selectedNode = selectedField;
		// Guards other callers of this protected method; addChildField does not pass null here.
		if (selectedNode == null) {
			return Optional.empty();
		}

		// Placeholder field with an empty name, edited in the dialog
		MaskingField newChild = new MaskingField(selectedNode,
				new SqlIdentifier(null, "", SqlIdentifierKind.FIELD));
		FieldEditDialog dialog = new MaskingNodeBuilder(host.getShell(), newChild)
				.withMode(EditMode.ADD_CHILD)
				.build();
		if (dialog.open() != Window.OK) {
			// On cancel the listener is cleared on the discarded placeholder, which was never
			// added to the parent.
			newChild.setFieldListener((FieldListener) null);
			return Optional.empty();
		}

		// Set the new name and add the child field to the selected one
		final String newName = dialog.getFieldName();
		final List newPath = dialog.getPaths();
		newChild.withIdentifier(new SqlIdentifier(null, newName, SqlIdentifierKind.FIELD))
				.withPaths(new LinkedHashSet<>(newPath), false)
				.refresh();
		// The child is masked unless the dialog reports isUnmasked as true, e.g. isUnmasked false
		// gives masked true.
		selectedNode.addChild(newChild, !dialog.isUnmasked());

		// Update the viewer
		((MaskingTabHolder) host).getMaskingViewer().revealField(newChild);
		return Optional.of(newChild);
	}
}
