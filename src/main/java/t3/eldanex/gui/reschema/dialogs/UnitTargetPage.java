/*
 * Wizard page that collects a TargetSpec. createControl builds the widgets through the overridable
 * createContents and then runs validate once, and every later edit runs validate again. validate
 * rebuilds target from the current widget values and sets the error message and page completion
 * from them. Subclasses share the static helpers connectionCombo, combo and fillDatabases and can
 * put their own widgets before the target ones.
 */
package t3.eldanex.gui.reschema.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.reschema.TargetSpec;
import t3.eldanex.gui.reschema.UnitNameValidator;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Asks where a reschema unit writes: connection, database and collection (the latter two may stay
 * blank for the source's names). The flags say whether the collection is fixed and whether database
 * and connection can be changed.
 */
public class UnitTargetPage extends WizardPage
{
	private final boolean collectionFixed;
	private final boolean databaseEditable;
	private final boolean connectionEditable;
	private final TargetSpec initial;
	protected UnitNameValidator validator = new UnitNameValidator();
	/**
	 * Filled by connectionCombo in the same order as the combo items, so a combo index maps to an
	 * id here.
	 */
	private final List<UUID> connectionIds = new ArrayList<>();
	private Combo connectionCombo;
	private Combo databaseCombo;
	private Text collectionText;
	/**
	 * Starts as initial and is replaced on each validate.
	 */
	private TargetSpec target;

	public UnitTargetPage(String title, boolean collectionFixed, boolean databaseEditable, boolean connectionEditable, TargetSpec initial)
	{
		super("unitTarget", title, null);
		this.collectionFixed = collectionFixed;
		this.databaseEditable = databaseEditable;
		this.connectionEditable = connectionEditable;
		this.initial = initial;
		this.target = initial;
		setDescription("Select the target of the reschema unit");
	}

	@Override
	public void createControl(Composite parent)
	{
		var area = new Composite(parent, SWT.NONE);
		area.setLayout(LayoutBuilder.create().columns(2).equalWidth(false).build());
		createContents(area);
		setControl(area);
		validate();
	}

	protected void createContents(Composite area)
	{
		connectionCombo = connectionCombo(area, "Target connection:", connectionIds);
		// An initial id that is null or isn't among the saved connections selects the first
		// connection; with no connections nothing is selected, and validate reports it.
		connectionCombo.select(Math.max(0, connectionIds.indexOf(initial.getId())));
		connectionCombo.setEnabled(connectionEditable);
		databaseCombo = combo(area, "Target database:", SWT.DROP_DOWN);
		databaseCombo.setText(initial.getDatabase() == null ? "" : initial.getDatabase());
		databaseCombo.setEnabled(databaseEditable);
		new Label(area, SWT.NONE).setText("Target collection:");
		collectionText = new Text(area, SWT.BORDER);
		collectionText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		collectionText.setText(initial.getCollection() == null ? "" : initial.getCollection());
		collectionText.setMessage("Same as the source");
		// A fixed collection keeps its initial text, and the field is disabled.
		collectionText.setEnabled(!collectionFixed);
		collectionText.addListener(SWT.Modify, e -> validate());
		connectionCombo.addListener(SWT.Selection, e -> {
			fillDatabases(databaseCombo, connectionCombo, connectionIds);
			validate();
		});
		databaseCombo.addListener(SWT.Modify, e -> validate());
		// Called last, so the database list matches the connection selected above.
		fillDatabases(databaseCombo, connectionCombo, connectionIds);
	}

	/** Checks the input and keeps it, so it can be read after the dialog has closed. */
	protected void validate()
	{
		var index = connectionCombo.getSelectionIndex();
		// Kept even when the input is invalid; the page completion flag tells whether it may be
		// used.
		target = new TargetSpec(index < 0 ? null : connectionIds.get(index), databaseCombo.getText().trim(), collectionText.getText().trim());
		// Only the connection and the database are checked; the collection text isn't validated
		// here.
		var error = connectionCombo.getSelectionIndex() < 0 ? "Select a target connection" : validator.isValid(databaseCombo.getText().trim());
		setErrorMessage(error);
		setPageComplete(error == null);
	}

	public TargetSpec getTarget()
	{
		return target;
	}

	/** A combo of the saved connections; ids gets their ids in the same order. */
	protected static Combo connectionCombo(Composite area, String label, List<UUID> ids)
	{
		var combo = combo(area, label, SWT.READ_ONLY);
		// The iteration order of the controller's connection map sets the item order, and ids
		// follows it.
		AppWindow.getInstance().getController().getConnections().forEach((id, config) -> {
			ids.add(id);
			combo.add(config.getName());
		});
		return combo;
	}

	protected static Combo combo(Composite area, String label, int style)
	{
		new Label(area, SWT.NONE).setText(label);
		var combo = new Combo(area, style);
		combo.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		return combo;
	}

	/** The databases of the selected connection while it is open; the typed text is kept. */
	protected static Connection3 fillDatabases(Combo databases, Combo connections, List<UUID> ids)
	{
		var text = databases.getText();
		databases.removeAll();
		var index = connections.getSelectionIndex();
		// A connection that isn't open comes back null, which leaves the list empty and the text
		// unchanged.
		var connection = index < 0 ? null : AppWindow.getInstance().getController().getConnection(ids.get(index), false);
		if (connection != null)
			connection.getDatabaseNames(false).forEach(databases::add);
		databases.setText(text);
		// Returned so callers can use the same connection; it is null when there is none.
		return connection;
	}
}
