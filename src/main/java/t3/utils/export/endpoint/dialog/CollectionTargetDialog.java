/*
 * Shows a connection tree and two text fields for the database and the collection. Picking a tree
 * node fills the fields, and every selection or edit runs validate. validate rebuilds the target
 * descriptor from the selected node's connection and the trimmed field texts, sets an error
 * message, and enables OK only when that message is empty. getTargetDescriptor returns the result
 * of the last validation, or the descriptor passed in if no node with a connection was ever
 * selected.
 */
package t3.utils.export.endpoint.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.ConnectionTreePanel;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.incremental.ExportEndpoint;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.target.TargetCollectionDescriptor;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;

/**
 * Picks a collection of an open connection, or names a new one, as the end of a transfer. The
 * pick may not be the source collection.
 */
public class CollectionTargetDialog extends Dialog {

    private final ExportQueryTarget source;
    private final ExportEndpoint endpoint;
    /**
     * Starts as the passed current target, is replaced by validate, and may stay null.
     */
    private TargetCollectionDescriptor descriptor;
    private String heading;
    private ConnectionTreePanel tree;
    private Text databaseText;
    private Text collectionText;
    private Label error;

    public CollectionTargetDialog(Shell shell, ExportQueryTarget source, TargetCollectionDescriptor current,
            ExportEndpoint endpoint) {
        super(shell);
        this.source = source;
        this.descriptor = current;
        this.endpoint = endpoint;
        // The default heading uses the endpoint's description; setHeading replaces it only if
        // called before the shell is configured.
        heading = "Select the " + endpoint.getDescription() + " collection";
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public TargetCollectionDescriptor getTargetDescriptor() {
        return descriptor;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(heading);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().margins(10, 10).columns(2).build());
        Composite treeArea = new Composite(area, SWT.NONE);
        treeArea.setLayout(LayoutBuilder.create().margins(0, 0).build());
        treeArea.setLayoutData(LayoutDataBuilder.create().grab(true, true).span(2, 1).hint(450, 350).build());
        // A current target that has a connection id is passed to the tree as its one preselected
        // item.
        List<ExportQueryTarget> preselect = new ArrayList<>();
        if (descriptor != null && descriptor.getConnectionId() != null) {
            preselect.add(new ExportQueryTarget(descriptor.getConnectionId(), descriptor.getDatabase(), descriptor.getCollection()));
        }
        // Tree selections call onSelection; the final filter accepts every node.
        tree = new ConnectionTreePanel(treeArea, true, 12, this::onSelection, null, preselect, true, true, true, true,
                true, (Function<Object, Boolean>) c -> true);
        tree.onShow();
        new Label(area, SWT.NONE).setText("Database:");
        databaseText = new Text(area, SWT.BORDER);
        databaseText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        new Label(area, SWT.NONE).setText("Collection:");
        collectionText = new Text(area, SWT.BORDER);
        collectionText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        error = new Label(area, SWT.WRAP);
        error.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        if (descriptor != null) {
            // defaultString turns a null database or collection into an empty field.
            databaseText.setText(StringUtils.defaultString(descriptor.getDatabase()));
            collectionText.setText(StringUtils.defaultString(descriptor.getCollection()));
        }
        // These listeners are added after the initial texts are set, so filling the fields does
        // not run validate before the OK button exists.
        databaseText.addModifyListener(e -> validate());
        collectionText.addModifyListener(e -> validate());
        // The tree panel is disposed together with the dialog area.
        area.addDisposeListener(e -> tree.dispose());
        return area;
    }

    private void onSelection(Object selection) {
        Object item = ((IStructuredSelection) selection).getFirstElement();
        // A NamedItem fills both fields from its database name and its name, and a DatabaseNode
        // sets only the database and leaves the collection field as it was. Any other node changes
        // neither field.
        if (item instanceof NamedItem) {
            databaseText.setText(((NamedItem) item).getDatabaseName());
            collectionText.setText(((NamedItem) item).getName());
        } else if (item instanceof DatabaseNode) {
            databaseText.setText(((DatabaseNode) item).getName());
        }
        // Called directly as well, because a selection that sets no field, such as a connection
        // node, fires no modify event.
        validate();
    }

    private void validate() {
        Object item = tree.getSelection().getFirstElement();
        // When the selected node is a DataSourceNode with a connection, a descriptor is built from
        // that connection and the trimmed fields. Otherwise the previous descriptor stays as it
        // was, and field edits do not change it.
        descriptor = item instanceof DataSourceNode && ((DataSourceNode) item).getConnection() != null
                ? new TargetCollectionDescriptor(((DataSourceNode) item).getConnection(), databaseText.getText().trim(),
                        collectionText.getText().trim()) : descriptor;
        // Checks run in order and the first failure wins: no connection, then a blank database or
        // collection, then a match with the source. For example, database "shop" with collection "
        // " trims to "" and gives "Enter a database and a collection".
        String message = descriptor == null || descriptor.getConnectionId() == null ? "Select a connection"
                : StringUtils.isAnyBlank(descriptor.getDatabase(), descriptor.getCollection())
                        ? "Enter a database and a collection"
                        : source != null && descriptor.matches(source) ? "The " + endpoint.getDescription()
                                + " cannot be the same collection as the source" : "";
        error.setText(message);
        getButton(IDialogConstants.OK_ID).setEnabled(message.isEmpty());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // validate needs the OK button, so it runs only after the superclass has created the
        // buttons; this shows the first message before the user acts.
        validate();
    }
}
