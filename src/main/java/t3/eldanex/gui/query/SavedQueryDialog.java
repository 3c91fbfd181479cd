/*
 * Works out the target kind from the saved item's type. On opening it gathers every open tab of
 * every TabManager whose content fits that kind and lists their titles. Confirming, by OK or by
 * double-click or Enter in the list, loads the item into the chosen tab in the way that tab type
 * takes it and brings the tab to the front. The targets list and the SWT list are filled in the
 * same order, so a list index picks the matching tab.
 */
package t3.eldanex.gui.query;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.utils.DocumentConverter;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabManager;
import t3.utils.collectionview.CollectionTabBase;
import t3.utils.collectionview.JsonText;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.query.tabs.QueryManagerTab;

/**
 * Loads a saved query into one of the open tabs that can run it: collection queries into
 * collection tabs, SQL into SQL tabs, aggregations into aggregation editors, scripts into
 * IntelliShell. open() returns the ordinal of the QueryManagerTab the query went to, or -1.
 */
public class SavedQueryDialog extends BaseDialog {

    private final HistoryItem item;
    private final QueryManagerTab kind;
    private final List<DTabItem> targets = new ArrayList<>();
    private org.eclipse.swt.widgets.List list;

    public SavedQueryDialog(Shell shell, HistoryItem item) {
        super(shell, "SavedQueryDialog_", true);
        this.item = item;
        // Any type other than the three named ones is treated as a collection query.
        this.kind = switch (item.getType()) {
            case "sqlquery" -> QueryManagerTab.SQL_TAB;
            case "aggregation" -> QueryManagerTab.AGGREGATION_EDITOR;
            case "script" -> QueryManagerTab.INTELLI_SHELL;
            default -> QueryManagerTab.COLLECTION_TAB;
        };
        setDialogTitle("Load " + item.getName());
        setInitialSize(450, 350);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        for (TabManager manager : TabManager.getAllManagers()) {
            for (DTabItem tab : manager.getAllTabs()) {
                // accepts tests the content against the kind fixed in the constructor, so only
                // tabs able to take this query are listed.
                if (accepts(tab.getTabControl())) {
                    targets.add(tab);
                }
            }
        }
        Label label = new Label(area, SWT.WRAP);
        label.setText(targets.isEmpty()
                ? "Please open a " + kind.getTabName() + " tab to load this query into."
                : "Load \"" + item.getName() + "\" into:");
        label.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        list.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        targets.forEach(tab -> list.add(tab.getText()));
        // With no targets there is nothing to select, and okPressed then returns without loading
        // anything or closing.
        list.select(0);
        list.addListener(SWT.DefaultSelection, e -> okPressed());
        return area;
    }

    private boolean accepts(TabContent content) {
        return switch (kind) {
            case SQL_TAB -> content instanceof QueryTab;
            case AGGREGATION_EDITOR -> content instanceof QueryHost;
            case INTELLI_SHELL -> content instanceof QueryBuilderPanel;
            default -> content instanceof CollectionTabBase;
        };
    }

    @Override
    public int open() {
        // Cancel yields -1, and OK yields the chosen kind's ordinal; for example, an aggregation
        // item returns AGGREGATION_EDITOR.ordinal().
        return super.open() == OK ? kind.ordinal() : -1;
    }

    @Override
    protected void okPressed() {
        if (list.getSelectionIndex() < 0) {
            return;
        }
        DTabItem tab = targets.get(list.getSelectionIndex());
        TabContent content = tab.getTabControl();
        // The branches are tested in this order, so content that matches more than one type is
        // loaded by the first match.
        if (content instanceof QueryTab sql) {
            sql.loadBookmark(item, false);
        } else if (content instanceof QueryHost aggregation) {
            aggregation.loadFromHistory(item, false);
        } else if (content instanceof QueryBuilderPanel shell) {
            shell.getEditor().loadScript(item.toString(), true);
        } else if (content instanceof CollectionTabBase collection && item instanceof JsonText query) {
            collection.setQueryText(query.getQuery());
            collection.setProjectionText(query.getProjection());
            collection.setSortText(query.getSort());
            collection.setSkip(query.getSkip());
            collection.setLimit(query.getLimit());
            collection.setAllowDiskUse(query.isAllowDiskUse());
            collection.setCollation(DocumentConverter.parseCollation(query.getCollationJson()));
            collection.setLoadedQuery(query, true);
        }
        // The tab is brought to the front in its folder whichever branch ran.
        tab.getTabFolder().setSelection(tab);
        super.okPressed();
    }
}
