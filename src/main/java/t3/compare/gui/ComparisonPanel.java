/*
 * Each tab compares one ComparisonItem between two connections. compare runs item.compare on a
 * NamedThread, capped at MAX_ROWS, and passes the outcome through WidgetUtils.runIfAlive to show,
 * which fills the results view. Copying writes the selected rows to the target collection on
 * another thread and then compares again, so the view reflects the new target. Both toolbar
 * actions are disabled while either job runs. A tab saves only its item and title as a PanelState;
 * when rebuilt, it reopens both connections by the item's ids before comparing.
 */
package t3.compare.gui;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.compare.engine.ComparisonHandler;
import t3.compare.gui.conflicts.ConflictsModel;
import t3.compare.gui.results.ComparisonResultsView;
import t3.compare.model.ComparisonItem;
import t3.compare.model.ComparisonResult;
import t3.compare.model.DocumentDiff;
import t3.compare.ui.DiffLegendDialog;
import t3.compare.ui.DiffStatus;
import t3.utils.NamedThread;
import t3.utils.ao.tabs.TabContent;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.ViewMode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The tab of one compared collection pair: it compares them, shows the documents that are not
 * equal, and copies selected source documents to the target (or deletes target-only ones), so
 * the target matches the source.
 */
public class ComparisonPanel extends TabContent {

    /**
     * The row cap passed to item.compare on every run.
     */
    private static final int MAX_ROWS = 10000;

    private final ComparisonItem item;
    private final ComparisonHandler handler;
    /**
     * Not final: a restored tab starts with null connections and fills them in its scheduled run.
     */
    private Connection3 left;
    private Connection3 right;
    private final Label status;
    private final ToolItem compareItem;
    private final ToolItem syncItem;
    private final ComparisonResultsView results;

    /**
     * initialize runs before compare, so the first comparison starts on a fully set-up tab.
     */
    public static ComparisonPanel create(Composite parent, ComparisonItem item, String title, Connection3 left, Connection3 right,
            ComparisonHandler handler) {
        ComparisonPanel panel = new ComparisonPanel(parent, item, title, left, right, handler);
        panel.initialize();
        panel.compare();
        return panel;
    }

    ComparisonPanel(PanelState state, ParamMap params) {
        // A restored tab has no handler, so onComplete is never called for it. It does not compare
        // until the scheduled run has looked up both connections by the ids stored in the item.
        this((Composite) params.get("parent"), ComparisonItem.fromMap((Map) state.get("item")), (String) state.get("title"), null, null, null);
        scheduleRun(() -> {
            left = AppWindow.getInstance().getController().getConnection(item.getLeft().getId(), true);
            right = AppWindow.getInstance().getController().getConnection(item.getRight().getId(), true);
            compare();
        });
    }

    private ComparisonPanel(Composite parent, ComparisonItem item, String title, Connection3 left, Connection3 right, ComparisonHandler handler) {
        super(parent, SWT.NONE);
        this.item = item;
        this.left = left;
        this.right = right;
        this.handler = handler;
        setTitle(title);
        setLayout(LayoutBuilder.fillDefaults().build());
        Composite bar = new Composite(this, SWT.NONE);
        bar.setLayout(LayoutBuilder.create().columns(2).margins(8, 5).build());
        bar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(bar);
        compareItem = toolItem(toolBar, "Compare again", IconName.Refresh);
        compareItem.addListener(SWT.Selection, e -> compare());
        syncItem = toolItem(toolBar, "Copy to target", IconName.Copy);
        syncItem.setToolTipText("Make the target documents of the selected rows equal to the source");
        syncItem.addListener(SWT.Selection, e -> syncSelected());
        toolItem(toolBar, "Legend", IconName.ShowLegend).addListener(SWT.Selection, e -> new DiffLegendDialog(getShell(), "Legend",
                DiffStatus.values()).open());
        status = new Label(bar, SWT.NONE);
        status.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // left may still be null here for a restored tab; show passes the current connection again
        // after each comparison.
        results = new ComparisonResultsView(this, ViewMode.DEFAULT, left, item, true, true);
        results.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    }

    private static ToolItem toolItem(ToolBar toolBar, String text, IconName icon) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.setImage(IconLoader.load(icon));
        return item;
    }

    /**
     * null means idle: both actions are enabled and the status is cleared. Any message disables
     * both, so a compare and a copy cannot be started over one another.
     */
    private void setBusy(String message) {
        compareItem.setEnabled(message == null);
        syncItem.setEnabled(message == null);
        status.setText(message == null ? "" : message);
        status.getParent().layout(true);
    }

    /** Compares the pair again off the UI thread and shows the outcome. */
    public void compare() {
        // It returns before setBusy, so the buttons stay enabled and a later compare can be tried.
        if (left == null || right == null) {
            status.setText("Not connected to both servers.");
            return;
        }
        setBusy("Comparing...");
        new NamedThread(() -> {
            try {
                ComparisonResult result = item.compare(left.getMongoClient(), right.getMongoClient(), MAX_ROWS);
                // Widget updates are handed to WidgetUtils.runIfAlive with this panel rather than
                // made from the worker thread.
                WidgetUtils.runIfAlive(this, () -> show(result));
            } catch (Exception e) {
                Logger.warn(e, "Comparison failed");
                WidgetUtils.runIfAlive(this, () -> {
                    // The buttons are re-enabled before the error dialog, so the user can retry
                    // after closing it.
                    setBusy(null);
                    MessageDialogs.showError(getShell(), "Compare", "The comparison failed", e);
                });
            }
        }, "Comparison").start();
    }

    private void show(ComparisonResult result) {
        setBusy(null);
        ConflictsModel model = new ConflictsModel(result);
        // calculate must run before getRows, which reads what it computed.
        model.calculate();
        results.setConnection(left);
        results.setRows(model.getRows());
        results.setConflicts(result.getConflicts());
        results.setSummary(result.getSummary());
        results.setDetails(result.getDetails());
        // Each new result is shown from its first page.
        results.showPage(0);
        if (handler != null) {
            handler.onComplete();
        }
    }

    /** Copies the selected source documents over the target ones and deletes target-only documents. */
    private void syncSelected() {
        List<DocumentDiff> rows = results.getSelectedRows();
        // Also stops a restored tab whose target connection is not yet open.
        if (rows.isEmpty() || right == null) {
            MessageDialogs.showInfo(getShell(), "Copy to target", "Select the rows whose documents the target should get.");
            return;
        }
        // Whitespace is removed before comparing, so "{ }" passes but "{name: 1}" is refused.
        // Partial source documents would overwrite full target documents and drop their other
        // fields.
        if (!"{}".equals(item.getLeft().getProjection().replaceAll("\\s", ""))) {
            MessageDialogs.showInfo(getShell(), "Copy to target", "Documents read with a projection cannot be copied.");
            return;
        }
        if (!MessageDialogs.confirm(getShell(), "Copy to target", "Make " + rows.size() + " target documents equal to the source?")) {
            return;
        }
        setBusy("Copying...");
        // The target collection and the selected rows are taken on the UI thread before the worker
        // starts.
        MongoCollection<Document> target = right.getDatabase(item.getRight().getDatabase()).getCollection(item.getRight().getCollection());
        new NamedThread(() -> {
            try {
                for (DocumentDiff row : rows) {
                    // TARGET_ONLY rows are deleted by the key of the target document. Every other
                    // status replaces by the key of the source document with upsert, so a missing
                    // target document is inserted.
                    if (row.getStatus() == DiffStatus.TARGET_ONLY) {
                        target.deleteOne(item.keyFilter(row.getTarget()));
                    } else {
                        target.replaceOne(item.keyFilter(row.getSource()), row.getSource(), new ReplaceOptions().upsert(true));
                    }
                }
                // The pair is compared again once every row is written. If a row fails, the rows
                // before it stay written and the error is shown instead.
                WidgetUtils.runIfAlive(this, this::compare);
            } catch (Exception e) {
                Logger.warn(e, "Copying to the target failed");
                WidgetUtils.runIfAlive(this, () -> {
                    setBusy(null);
                    MessageDialogs.showError(getShell(), "Copy to target", "Copying to the target failed", e);
                });
            }
        }, "ComparisonSync").start();
    }

    /**
     * Only the item and title are saved; the connections come back through the ids inside the
     * item.
     */
    @Override
    public PropertyBag getState() {
        PanelState state = new PanelState();
        state.put("item", item.toMap());
        state.put("title", getTitle());
        return state;
    }

    /** The saved state of a comparison tab. */
    static class PanelState extends PropertyBag {
        PanelState() {
        }

        PanelState(Map map) {
            super(map);
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getType() {
            return "ComparisonPanel";
        }

        @Override
        public CopyOperation createComponent(ParamMap params) {
            // Rebuilds the tab through the state constructor, which takes its parent composite
            // from params under "parent".
            return new ComparisonPanel(this, params);
        }
    }
}
