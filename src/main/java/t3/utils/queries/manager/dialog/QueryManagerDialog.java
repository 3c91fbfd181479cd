/*
 * Shows one editor's query history and bookmarks as two tabs of a CTabFolder and routes the dialog
 * buttons to whichever tab is selected. Both panels are built in createDialogArea from the same
 * apply and load callbacks, and the history panel also receives the bookmark panel. Each tab item
 * carries its panel as item data, which current() reads back to forward Load, Load as default and
 * tab switches. Closing the dialog tells both panels to close when they were created.
 */
package t3.utils.queries.manager.dialog;

import java.util.Optional;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.BoundedHistory;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.query.tabs.BookmarkTabController;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.query.tabs.QueryHistoryPanel;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.query.tabs.QueryTabActions;
import t3.utils.query.tabs.TabHost;
import t3.utils.query.tabs.TabTitleFormat;

/**
 * Dialog with a query history tab and a bookmark browser tab for one kind of editor. Load applies
 * the selected entry to the editor; with a second action (collection queries) a further button
 * loads it as the default query.
 */
public class QueryManagerDialog extends BaseDialog implements TabHost {

    /**
     * Button id for "Load as default"; it only has to differ from OK and CANCEL so buttonPressed
     * can tell the three buttons apart.
     */
    private static final int DEFAULT_ID = 1025;

    private final QueryManagerTab tab;
    private final TabTitleFormat initialTab;
    private final Optional<String> filter;
    private final BoundedHistory history;
    private final BookmarkManager bookmarks;
    private final BiConsumer<HistoryItem, Boolean> applyAction;
    private final BiConsumer<HistoryItem, Boolean> loadAction;
    private final BiConsumer<QueryActionSource, HistoryItem> itemAction;
    private CTabFolder folder;
    private QueryHistoryPanel historyPanel;
    private BookmarkTabController bookmarkPanel;

    public QueryManagerDialog(Shell shell, QueryManagerTab tab, TabTitleFormat initialTab, Optional<String> filter,
                              BoundedHistory history, BookmarkManager bookmarks,
                              BiConsumer<HistoryItem, Boolean> applyAction, BiConsumer<HistoryItem, Boolean> loadAction,
                              BiConsumer<QueryActionSource, HistoryItem> itemAction) {
        super(shell, "QueryManagerDialog_", true);
        this.tab = tab;
        this.initialTab = initialTab;
        this.filter = filter;
        this.history = history;
        this.bookmarks = bookmarks;
        this.applyAction = applyAction;
        this.loadAction = loadAction;
        this.itemAction = itemAction;
        setInitialSize(900, 650);
        setDialogTitle(tab.getManagerTabTitle());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        // The folder needs the grabbing layout data and size hint below so it fills the 900 by 650
        // dialog.
        folder = new CTabFolder(area, SWT.TOP | SWT.BORDER);
        folder.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(850, 550).build());
        // The bookmark panel is built first because the history panel takes it as an argument.
        bookmarkPanel = new BookmarkTabController(this, tab, bookmarks, applyAction, loadAction);
        historyPanel = new QueryHistoryPanel(this, tab, history, applyAction, loadAction, itemAction, bookmarkPanel, filter);
        // History is added first, so it is always the left tab.
        CTabItem historyItem = addTab(TabTitleFormat.HISTORY, historyPanel);
        CTabItem bookmarkItem = addTab(TabTitleFormat.BOOKMARK, bookmarkPanel);
        // Any initialTab other than HISTORY opens on the bookmark tab.
        folder.setSelection(initialTab == TabTitleFormat.HISTORY ? historyItem : bookmarkItem);
        // A programmatic setSelection fires no SWT Selection event, so the opening tab is
        // refreshed here by hand; the listener added next covers later switches.
        current().refreshViewer();
        folder.addListener(SWT.Selection, e -> current().refreshViewer());
        return area;
    }

    /**
     * The panel is stored as the item's data so current() can find it from the selection; its
     * controls are created with the folder as parent, as a CTabItem control must be.
     */
    private CTabItem addTab(TabTitleFormat format, QueryTabActions actions) {
        CTabItem item = new CTabItem(folder, SWT.NONE);
        item.setText(format.getTabTitle(tab));
        item.setControl(actions.createControls(folder));
        item.setData(actions);
        return item;
    }

    /**
     * Needs a selected item whose data was set by addTab, which createDialogArea ensures before
     * any button or tab event can arrive.
     */
    private QueryTabActions current() {
        return (QueryTabActions) folder.getSelection().getData();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Load is the default button, so Enter triggers it; the & marks the mnemonic letter.
        createButton(parent, OK, "&Load", true);
        // Without a load callback there is nothing to apply as default, so the button is left out
        // and DEFAULT_ID can never be pressed.
        if (loadAction != null) {
            createButton(parent, DEFAULT_ID, "Load as &default", false);
        }
        createButton(parent, CANCEL, "&Close", false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // OK is not passed to super, so this method does not close the dialog itself; closing
        // after a load is left to the tab through TabHost.
        if (buttonId == OK) {
            current().loadSelected();
        } else if (buttonId == DEFAULT_ID) {
            current().applySelected();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    @Override
    public boolean close() {
        // historyPanel is null when the dialog closes before its area was built; bookmarkPanel is
        // created just before it, so it is set whenever historyPanel is.
        if (historyPanel != null) {
            historyPanel.onClose();
            bookmarkPanel.onClose();
        }
        return super.close();
    }
}
