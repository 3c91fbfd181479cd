/*
 * Chooses the AI helper's source collections from one database of one connection. The constructor
 * resolves the connection by id and copies the current sources. createDialogArea fills a read-only
 * combo of databases and a checklist of its collections. Select replaces the sources with one
 * target per checked collection. Picking another database reloads the list, which drops earlier
 * check marks.
 */
package t3.eldanex.gui.aihelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.query.ExportQueryTarget;

/**
 * Picks the AI helper's source collections: one database of the given connection and any of its
 * collections. Select closes it with IDialogConstants.FINISH_ID.
 */
class SourceSelectionDialog extends Dialog {

	private final Connection3 connection;
	private List<ExportQueryTarget> selected;
	private Combo databases;
	private CheckboxTableViewer collections;

	SourceSelectionDialog(Shell shell, UUID connectionId, List<ExportQueryTarget> sources) {
		super(shell);
		// Resolved once; both lists are read from this connection when the area is built and again
		// on each database change.
		this.connection = AppWindow.getInstance().getController().getConnection(connectionId, false);
		// A copy, so the caller's list is left as it was. On cancel getSelectedSources returns
		// this copy unchanged.
		this.selected = new ArrayList<>(sources);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("AI Helper Sources");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		databases = new Combo(area, SWT.READ_ONLY);
		databases.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		databases.setItems(connection.getDatabaseNames(false).toArray(String[]::new));
		collections = CheckboxTableViewer.newCheckList(area, SWT.BORDER);
		collections.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(300, 250).build());
		collections.setContentProvider(ArrayContentProvider.getInstance());
		databases.addListener(SWT.Selection, e -> collections.setInput(connection.getCollectionNames(databases.getText(), false)));
		if (!selected.isEmpty()) {
			// Only the first source's database is preselected, and check marks are matched by
			// collection name alone.
			databases.setText(selected.get(0).getSourceName());
			collections.setInput(connection.getCollectionNames(databases.getText(), false));
			collections.setCheckedElements(selected.stream().map(ExportQueryTarget::getCollectionName).toArray());
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.FINISH_ID, "Select", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.FINISH_ID) {
			// Rebuilt only on Select. With nothing checked, or with no database chosen, the result
			// is an empty list. Every button closes the dialog with its own id as the return code.
			selected = new ArrayList<>();
			for (Object name : collections.getCheckedElements()) {
				selected.add(new ExportQueryTarget(connection.getId(), databases.getText(), (String) name));
			}
		}
		setReturnCode(buttonId);
		close();
	}

	List<ExportQueryTarget> getSelectedSources() {
		return selected;
	}
}
