/*
 * Lists the operations running on the server in a table. refresh runs currentOp on the admin
 * database in the background and keeps only the entries whose ns starts with the namespace prefix.
 * It then puts them into the list the viewer shows. kill sends killOp for each selected operation
 * after the user confirms, then refreshes.
 */
package t3.eldanex.gui.currentops;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.stats.ServerTab;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconName;

/**
 * The operations running on the server (currentOp), limited to a database or collection when one
 * is given; selected operations can be killed.
 */
public class CurrentOperationsTab extends ServerTab {

    /**
     * One column per field. Each cell is String.valueOf of the field, so a missing field shows as
     * "null".
     */
    private static final String[] FIELDS = {"opid", "op", "ns", "secs_running", "client", "desc"};

    private final String namespace;
    private final TableViewer viewer;
    /**
     * The viewer's input is this list itself; refresh changes it in place, so it must not be
     * replaced by another list.
     */
    private final List<Document> operations = new ArrayList<>();

    private CurrentOperationsTab(Composite parent, Connection3 connection, String namespace) {
        super(parent, connection);
        this.namespace = namespace;
        ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(this);
        tool(bar, "Refresh", IconName.Refresh, this::refresh);
        tool(bar, "Kill operations", IconName.Cancel, this::kill);
        viewer = new TableViewer(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        viewer.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        viewer.getTable().setHeaderVisible(true);
        for (String field : FIELDS) {
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
            col.getColumn().setText(field);
            col.getColumn().setWidth(WidgetUtils.scale(field.equals("ns") || field.equals("desc") ? 200 : 100));
            col.setLabelProvider(ColumnLabelProvider.createTextProvider(e -> String.valueOf(((Document) e).get(field))));
        }
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setInput(operations);
    }

    public static CurrentOperationsTab create(Composite parent, AppWindow appWindow, Connection3 connection, String databaseName,
            String collectionName) {
        // The namespace prefix: no database gives "", which matches every operation. Only a
        // database gives "db." with the dot. Example: "shop" becomes "shop.", which matches
        // "shop.orders" but not "shopping.orders".
        String namespace = databaseName == null ? "" : collectionName == null ? databaseName + "." : databaseName + "." + collectionName;
        return new CurrentOperationsTab(parent, connection, namespace);
    }

    public void refresh() {
        // An operation without ns counts as "", so it is shown only when no database was given.
        background("Current Operations", () -> getConnection().getDatabase("admin").runCommand(new Document("currentOp", 1))
                .getList("inprog", Document.class).stream().filter(op -> op.get("ns", "").startsWith(namespace)).toList(), loaded -> {
                    operations.clear();
                    operations.addAll(loaded);
                    viewer.refresh();
                });
    }

    private void kill() {
        List<Document> chosen = viewer.getStructuredSelection().toList();
        if (chosen.isEmpty() || !MessageDialogs.confirm(getShell(), "Kill Operations", "Kill " + chosen.size() + " operation(s)?")) {
            return;
        }
        // The try covers the whole loop, so the first failed killOp skips the remaining ones.
        // refresh still runs afterwards and shows which operations are left.
        try {
            for (Document op : chosen) {
                getConnection().getDatabase("admin").runCommand(new Document("killOp", 1).append("op", op.get("opid")));
            }
        } catch (RuntimeException e) {
            MessageDialogs.showError(getShell(), "Kill Operations", e);
        }
        refresh();
    }
}
