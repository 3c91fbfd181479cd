/*
 * Lists each database of a connection with its collections under it as a tree, and returns the
 * collections picked when OK is pressed. fill builds the tree from the connection when the dialog
 * area is created and rebuilds it whenever the system-collections box is toggled. While building,
 * it expands and selects a preselected collection if one is given. okPressed copies the picked
 * collection items into a list that getSelectedCollections hands back afterwards.
 */
package t3.eldanex.gui.migration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.connman.Connection3;
import t3.eldanex.gui.migrationtosql.UnitSpec;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

/**
 * Picks collections of a connection from a tree of its databases; system collections are shown
 * on request.
 */
public class MigrationToSqlDialog extends Dialog {
    private final Connection3 connection;
    private final UnitSpec preselected;
    /**
     * Both flags are read only when createDialogArea builds the controls, so they must be set
     * before the dialog opens to have any effect.
     */
    private boolean multiSelect = true;
    private boolean showOptions = true;
    private Tree tree;
    /**
     * Null when showOptions was false, which fill treats as unchecked, so system collections then
     * stay hidden.
     */
    private Button systemCollections;
    /**
     * Filled only by okPressed, so it stays empty when the dialog is cancelled.
     */
    private final List<UnitSpec> selected = new ArrayList<>();

    public MigrationToSqlDialog(Shell shell, Connection3 connection) {
        this(shell, connection, null);
    }

    protected MigrationToSqlDialog(Shell shell, Connection3 connection, UnitSpec preselected) {
        super(shell);
        this.connection = connection;
        this.preselected = preselected;
        // Adds SWT.RESIZE to the default shell style so the tree can be enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** Whether the option to show system collections is offered. */
    public void setShowOptions(boolean showOptions) {
        this.showOptions = showOptions;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Select Collections - " + connection.getConnectionName());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        tree = new Tree(area, SWT.BORDER | SWT.V_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE));
        tree.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(WidgetUtils.scale(400), WidgetUtils.scale(350)).build());
        if (showOptions) {
            systemCollections = new Button(area, SWT.CHECK);
            systemCollections.setText("Show system collections");
            // Toggling the box rebuilds the whole tree with or without system collections.
            systemCollections.addListener(SWT.Selection, e -> fill());
        }
        // Runs after the checkbox exists so the first fill already reads its state.
        fill();
        return area;
    }

    private void fill() {
        // Clears the previous items first; without it each toggle would append a second copy of
        // every database.
        tree.removeAll();
        boolean system = systemCollections != null && systemCollections.getSelection();
        for (String database : connection.getDatabaseNames(false)) {
            TreeItem dbItem = new TreeItem(tree, SWT.NONE);
            dbItem.setText(database);
            for (String collection : connection.getCollectionNames(database, false)) {
                // Only collections are filtered: a database whose collections are all system ones
                // still appears, with no children.
                if (!system && Connection3.isSystemCollection(database, collection)) continue;
                TreeItem item = new TreeItem(dbItem, SWT.NONE);
                item.setText(collection);
                // Only collection items carry a UnitSpec; database items have no data, which
                // okPressed relies on to skip them.
                item.setData(new UnitSpec(database, collection));
                // Matches on both the database and collection names. setSelection replaces the
                // selection, so at most this one item starts selected.
                if (preselected != null && database.equals(preselected.getDatabase()) && collection.equals(preselected.getCollection())) {
                    dbItem.setExpanded(true);
                    tree.setSelection(item);
                }
            }
        }
    }

    @Override
    protected void okPressed() {
        for (TreeItem item : tree.getSelection()) {
            // A selected database row has no data and is skipped, so picking only a database
            // yields no collections.
            if (item.getData() instanceof UnitSpec) selected.add((UnitSpec) item.getData());
        }
        super.okPressed();
    }

    /** The collections chosen, once the dialog closed with OK. */
    public List<UnitSpec> getSelectedCollections() {
        return selected;
    }
}
