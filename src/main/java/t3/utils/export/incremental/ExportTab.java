/*
 * Builds the export task tab through two factories that construct it and then call initialize, one
 * without a task and one for a given task. A public constructor rebuilds the tab from a persisted
 * dialog and parameters, and does not call initialize itself.
 */
package t3.utils.export.incremental;

import org.eclipse.swt.widgets.Composite;

import t3.schedule.Task;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.export.gui.incremental.ResultsPanel;
import t3.utils.export.gui.incremental.ShortcutEditDialog;
import t3.utils.state.ParamMap;

/**
 * The export task tab as the main window and the task manager open it.
 */
public class ExportTab extends ResultsPanel {

    /**
     * Private: outside code builds container-based tabs only through create or createForTask,
     * which run initialize once construction is done.
     */
    private ExportTab(Composite container, DTabItem tabItem, Task task) {
        super(container, tabItem, task);
    }

    public ExportTab(ShortcutEditDialog persisted, ParamMap params) {
        super(persisted, params);
    }

    public static ExportTab create(Composite container, DTabItem tabItem) {
        ExportTab tab = new ExportTab(container, tabItem, null);
        tab.initialize();
        return tab;
    }

    public static ExportTab createForTask(Composite container, DTabItem tabItem, Task task) {
        ExportTab tab = new ExportTab(container, tabItem, task);
        tab.initialize();
        return tab;
    }
}
