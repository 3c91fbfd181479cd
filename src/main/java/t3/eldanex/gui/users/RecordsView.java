/*
 * Lists the records of one database in a multi-select table whose rows come straight from the
 * shared records list; subclasses supply the loading, a name per record, the text per column and
 * the add, edit and drop actions. Refresh replaces the list with what load returns, while put and
 * remove change it in place; each change is followed by a viewer refresh, which rereads the list.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

import app.utils.connman.Connection3;
import t3.eldanex.gui.stats.ServerTab;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconName;

/**
 * A tab listing the users or roles of one database in a table, with add, edit, drop and refresh
 * tools. Loading runs in the background; the record of the given name is selected afterwards.
 */
abstract class RecordsView<T> extends ServerTab {

    final String database;
    final TableViewer viewer;
    final List<T> records = new ArrayList<>();
    /**
     * Name to select after the first completed load; it is cleared then, so later refreshes select
     * nothing by name.
     */
    private String selectName;

    RecordsView(Composite parent, Connection3 connection, String database, String selectName, String... columns) {
        super(parent, connection);
        this.database = database;
        this.selectName = selectName;
        ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(this);
        tool(bar, "Add", IconName.Add, this::add);
        tool(bar, "Edit", IconName.Edit, this::edit);
        tool(bar, "Drop", IconName.Delete, this::drop);
        tool(bar, "Refresh", IconName.Refresh, this::refresh);
        viewer = new TableViewer(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        viewer.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        viewer.getTable().setHeaderVisible(true);
        for (int i = 0; i < columns.length; i++) {
            // Copy of the loop index, so each label provider keeps its own column.
            int column = i;
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
            col.getColumn().setText(columns[i]);
            // The last column is wider: with Role, Database and Type the widths are 200, 200 and
            // 500 before scaling.
            col.getColumn().setWidth(WidgetUtils.scale(i == columns.length - 1 ? 500 : 200));
            col.setLabelProvider(ColumnLabelProvider.createTextProvider(e -> text((T) e, column)));
        }
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // The viewer gets the list object itself, so changes to records show after
        // viewer.refresh().
        viewer.setInput(records);
        viewer.addDoubleClickListener(e -> edit());
    }

    abstract List<T> load();

    abstract String name(T record);

    abstract String text(T record, int column);

    abstract void add();

    abstract void edit();

    abstract void drop();

    @Override
    public String getDatabaseName() {
        return database;
    }

    public void refresh() {
        background("Load " + database, this::load, loaded -> {
            records.clear();
            records.addAll(loaded);
            viewer.refresh();
            // A null selectName matches no record, so nothing is selected; with duplicate names
            // the first in load order wins.
            records.stream().filter(r -> name(r).equals(selectName)).findFirst()
                    .ifPresent(r -> viewer.setSelection(new StructuredSelection(r), true));
            selectName = null;
        });
    }

    /** Replaces the record of the old name, or adds the record. */
    void put(String oldName, T record) {
        // Every record named oldName goes and the new one is appended, so an edited record moves
        // to the end: [a, b, c] with put("b", b2) gives [a, c, b2]; an unknown oldName only
        // appends.
        records.removeIf(r -> name(r).equals(oldName));
        records.add(record);
        viewer.refresh();
    }

    void remove(List<String> names) {
        // Drops each record whose name is in names; names without a record are ignored.
        records.removeIf(r -> names.contains(name(r)));
        viewer.refresh();
    }

    List<T> selected() {
        // Cast to the record type; an empty list when nothing is selected.
        return viewer.getStructuredSelection().toList();
    }
}
