package t3.schedule.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Makes the tool bar of a job tab: the task actions, the run buttons and the tab's own items. The
 * job tabs call its settings by several names.
 */
public class TaskToolbarFactory {
    List<ToolBarItem> items = new ArrayList<>();
    String runLabel = "Run";
    String runSelectedLabel;

    public TaskToolbarFactory withItems(List items) {
        this.items = items;
        return this;
    }

    public TaskToolbarFactory items(List items) {
        return withItems(items);
    }

    public TaskToolbarFactory extraItems(List items) {
        return withItems(items);
    }

    /** The plain run button. */
    public TaskToolbarFactory withDefaults() {
        runLabel = "Run";
        runSelectedLabel = null;
        return this;
    }

    /** A button for all units and one for the selected units. */
    public TaskToolbarFactory withRunActions() {
        runSelectedLabel = "Run selected";
        return this;
    }

    public TaskToolbarFactory runAllLabel(String label) {
        runLabel = label;
        return this;
    }

    public TaskToolbarFactory text(String label) {
        return runAllLabel(label);
    }

    public TaskToolbarFactory runSelectedLabel(String label) {
        runSelectedLabel = label;
        return this;
    }

    /** Only the button that runs all units. */
    public TaskToolbarFactory runAll() {
        runSelectedLabel = null;
        return this;
    }

    public TaskToolbarFactory build() {
        return this;
    }

    public TaskToolbarFactory get() {
        return this;
    }

    public TaskToolbarFactory getTaskToolbar() {
        return this;
    }

    public TaskToolbarFactory createPanel() {
        return this;
    }

    public TaskToolbar create(Composite parent, int style, TaskPanel panel) {
        return new TaskToolbar(parent, style, panel, this);
    }

    public TaskToolbar attach(Composite parent, int style, TaskPanel panel) {
        return create(parent, style, panel);
    }
}
