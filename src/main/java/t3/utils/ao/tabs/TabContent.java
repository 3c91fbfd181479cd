package t3.utils.ao.tabs;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

import t3.utils.gui.ToolBarMouseTracker;
import t3.utils.state.CopyOperation;
import t3.utils.state.PropertyBag;

/**
 * The body of a tab in a {@link DockTabFolder}. Its state is kept in the state store under an id of
 * its own, which the tab layout refers to.
 */
public abstract class TabContent extends Composite implements CopyOperation {

    private final String stateId = getClass().getSimpleName() + "-" + UUID.randomUUID();
    private String title = "";

    public TabContent(final Composite parent, final int style) {
        super(parent, style);
    }

    @Override
    public String getStateId() {
        return stateId;
    }

    /** Keeps the state as it is after construction; called once the tab is built. */
    public void initialize() {
        markModified();
    }

    /** The entry of the tab layout for this content: the id of its kept state. */
    public Map externalize(final PropertyBag layout) {
        final Map map = new HashMap();
        map.put("id", getMemento().getId());
        return map;
    }

    public CopyOperation getRestorable() {
        return this;
    }

    /** The title prefix of the tab. */
    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    /** The tab that shows this content, or null. */
    public DTabItem getTabItem() {
        final DockTabFolder folder = getFolder();
        if (folder != null) {
            for (final DTabItem tab : folder.getTabs()) {
                if (tab.getTabControl() == this) {
                    return tab;
                }
            }
        }
        return null;
    }

    public DockTabFolder getFolder() {
        return getParent() instanceof DockTabFolder ? (DockTabFolder) getParent() : null;
    }

    /** Runs now when the content is shown, else the first time it is shown. */
    public void deferUntilShown(final Runnable action) {
        if (isVisible()) {
            action.run();
            return;
        }
        final Listener[] once = new Listener[1];
        once[0] = e -> {
            removeListener(SWT.Show, once[0]);
            action.run();
        };
        addListener(SWT.Show, once[0]);
    }

    /** Runs after the work queued so far, unless the content is gone by then. */
    public void scheduleRun(final Runnable action) {
        runAfterRestore(() -> {
            if (!isDisposed()) {
                action.run();
            }
        });
    }

    /** Whether the content may be open in more than one tab. */
    public boolean allowsDuplicate() {
        return true;
    }

    /** Turns the content off, for example when its connection no longer exists. */
    public void disable() {
        setEnabled(false);
    }

    /** Whether the tab may close; content that can refuse is asked without closing it. */
    public boolean confirmClose() {
        return !(this instanceof ToolBarMouseTracker) || ((ToolBarMouseTracker) this).tryClose(true);
    }

    /** Carries out a close asked for before this content was set on its tab. */
    public void runPending() {
        final DTabItem tab = getTabItem();
        if (tab != null) {
            tab.tryClose(false);
        }
    }
}
