/*
 * Extends the target page with a source part above it: a connection combo, a read-only database
 * combo and a multi-select list of collections, filled in that order as selections are made.
 * validate first runs the parent's target checks and then turns each selected collection into a
 * SourceSpec on the chosen connection and database, so getSources follows the current selection.
 */
package t3.eldanex.gui.reschema.dialogs.pages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.reschema.SourceSpec;
import t3.eldanex.gui.reschema.TargetSpec;
import t3.eldanex.gui.reschema.dialogs.UnitTargetPage;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Asks for the sources of new reschema units (collections of an open connection) and the target
 * they share.
 */
public class AddUnitPage extends UnitTargetPage
{
	/**
	 * Separate from the parent's private list and combos, which serve the target part.
	 */
	private final List<UUID> connectionIds = new ArrayList<>();
	private Combo connectionCombo;
	private Combo databaseCombo;
	private org.eclipse.swt.widgets.List collectionList;
	private List<SourceSpec> sources = new ArrayList<>();

	public AddUnitPage()
	{
		super("Add new reschema unit", false, true, true, new TargetSpec());
	}

	@Override
	protected void createContents(Composite area)
	{
		connectionCombo = connectionCombo(area, "Source connection:", connectionIds);
		databaseCombo = combo(area, "Source database:", SWT.READ_ONLY);
		new Label(area, SWT.NONE).setText("Source collections:");
		collectionList = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		collectionList.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(-1, 120).build());
		connectionCombo.addListener(SWT.Selection, e -> {
			fillDatabases(databaseCombo, connectionCombo, connectionIds);
			fillCollections();
		});
		databaseCombo.addListener(SWT.Selection, e -> fillCollections());
		collectionList.addListener(SWT.Selection, e -> validate());
		// Called last, so the target widgets come after the source ones.
		super.createContents(area);
	}

	private void fillCollections()
	{
		collectionList.removeAll();
		var connection = connection();
		// Collections are listed only for an open connection with a database chosen; otherwise the
		// list stays empty.
		if (connection != null && !databaseCombo.getText().isEmpty())
			connection.getCollectionNames(databaseCombo.getText(), false).forEach(collectionList::add);
		validate();
	}

	private Connection3 connection()
	{
		var index = connectionCombo.getSelectionIndex();
		return index < 0 ? null : AppWindow.getInstance().getController().getConnection(connectionIds.get(index), false);
	}

	@Override
	protected void validate()
	{
		// The parent sets the target and its error first; the source check below can only add an
		// error, never clear one.
		super.validate();
		var index = connectionCombo.getSelectionIndex();
		sources = index < 0 ? new ArrayList<>() : Arrays.stream(collectionList.getSelection())
				.map(c -> new SourceSpec(connectionIds.get(index), databaseCombo.getText(), c)).collect(Collectors.toList());
		if (sources.isEmpty())
		{
			// An existing target error takes precedence, so the message shows one problem at a
			// time.
			setErrorMessage(getErrorMessage() == null ? "Select the source collections" : getErrorMessage());
			setPageComplete(false);
		}
	}

	public List<SourceSpec> getSources()
	{
		return sources;
	}
}
