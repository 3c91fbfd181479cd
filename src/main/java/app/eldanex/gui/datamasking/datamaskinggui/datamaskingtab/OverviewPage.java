/*
 * Builds the overview page and stores its widgets in the owning tab's fields, where the tab reads
 * them later. The hints have to be set before the selectors are built, because selector reads them
 * for its first hint text. The unit table shows the job's unit list; its check marks read and
 * write each unit's included flag, the selection enables the tab's edit and remove items, and a
 * double click edits the selected units.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.ComponentOperation;
import app.eldanex.gui.ConnectionSelector;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.ExportDescribable;
import t3.utils.opentree.DataSourceNode;

/**
 * The overview page of a data masking tab: the source and target connections and the table of
 * units, whose check marks include units in "Run enabled units".
 */
class OverviewPage extends Composite {

    OverviewPage(DataMaskingTab owner, Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().margins(8, 8).build());
        // Set before the selector calls below, which read these hints.
        owner.sourceHint = hint(owner::getSourceConnection, "No source connection");
        owner.targetHint = hint(owner::getTargetConnection, "No target connection");
        owner.sourceSelector = selector(owner, "Source connection (MongoDB)", owner::changeSourceConnection, ComponentOperation.SELECT_SOURCE);
        owner.targetSelector = selector(owner, "Target connection (MongoDB)", owner::changeTargetConnection, ComponentOperation.SELECT_TARGET);
        new Label(this, SWT.NONE).setText("Data masking units");
        // newCheckList adds a check box to every row.
        owner.unitTable = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        owner.unitTable.getTable().setHeaderVisible(true);
        owner.unitTable.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        List<DataMaskingUnit> units = owner.job.getUnits();
        // The number is the unit's position in the job's list plus one, worked out at each label
        // refresh, so the first unit shows 1.
        column(owner, "Unit #", 70, u -> String.valueOf(owner.job.getUnits().indexOf(u) + 1));
        column(owner, "Source", 260, u -> u.getSource().toDisplayString());
        // Units with isLinked set are marked "(in place)".
        column(owner, "Target", 260, u -> u.getTarget().toDisplayString() + (u.isLinked() ? "  (in place)" : ""));
        // "Not scanned" while a unit has no mapping yet, else its mapping's count of masked
        // fields.
        column(owner, "Masked fields", 120, u -> u.getMapping() == null ? "Not scanned" : String.valueOf(u.getMapping().getMaskedFieldCount()));
        owner.unitTable.setContentProvider(ArrayContentProvider.getInstance());
        owner.unitTable.setCheckStateProvider(new ICheckStateProvider() {
            @Override
            public boolean isChecked(Object element) {
                // The check mark is read from the unit on each refresh, so it follows the unit's
                // included flag.
                return ((DataMaskingUnit) element).isIncluded();
            }

            @Override
            public boolean isGrayed(Object element) {
                return false;
            }
        });
        // Ticking a row writes straight into its unit.
        owner.unitTable.addCheckStateListener(e -> ((DataMaskingUnit) e.getElement()).setIncluded(e.getChecked()));
        owner.unitTable.addSelectionChangedListener(e -> {
            // Edit and remove are usable only while a row is selected; the owner's menu items must
            // exist before the first selection change.
            owner.editUnitItem.setEnabled(!e.getSelection().isEmpty());
            owner.removeUnitItem.setEnabled(!e.getSelection().isEmpty());
        });
        owner.unitTable.addDoubleClickListener(e -> owner.editSelectedUnits());
        // The input is set last, after the columns and providers exist.
        owner.unitTable.setInput(units);
    }

    /** Describes the tab's connection as it is when shown. */
    private static ExportDescribable hint(java.util.function.Supplier<Connection3> connection, String none) {
        return new ExportDescribable() {
            @Override
            public String toDisplayString() {
                // Read at each call, so the text follows later changes of the tab's connection.
                return connection.get() == null ? none : connection.get().getConnectionName();
            }
        };
    }

    /** A selector that picks a connection from the dialog, or takes the one of a dropped tree node. */
    private ConnectionSelector selector(DataMaskingTab owner, String title, Consumer<Connection3> change, ComponentOperation operation) {
        new Label(this, SWT.NONE).setText(title);
        ConnectionSelector selector = new ConnectionSelector(this, operation, () -> {
            // A cancelled dialog gives null, and then the connection stays unchanged.
            Connection3 picked = ConnectionManager.getInstance().pickConnection(getShell());
            if (picked != null) {
                change.accept(picked);
            }
        }, nodes -> {
            // Only the first dropped node is used, and only when it is a DataSourceNode.
            if (!nodes.isEmpty() && nodes.get(0) instanceof DataSourceNode) {
                change.accept(((DataSourceNode) nodes.get(0)).getConnection());
            }
        });
        selector.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // The hint text is set once here, from the connection as it is when the page is built.
        selector.setHint(operation == ComponentOperation.SELECT_SOURCE ? owner.sourceHint.toDisplayString() : owner.targetHint.toDisplayString());
        return selector;
    }

    private static void column(DataMaskingTab owner, String title, int width, Function<DataMaskingUnit, String> text) {
        // The owner's unit table must already exist; columns appear in the order they are added.
        TableViewerColumn column = new TableViewerColumn(owner.unitTable, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((DataMaskingUnit) element);
            }
        });
    }
}
