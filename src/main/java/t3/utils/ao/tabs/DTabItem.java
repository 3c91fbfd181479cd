/*
 * A tab item whose content must be a TabContent, and which keeps every registered callback in
 * lists so they can be copied to another item. Moving a tab creates a new item in the target
 * folder, copies the content, callbacks and appearance to it, then disposes the old item.
 * Disposing a tab fires its dispose callbacks and disposes its content only while the item is
 * still attached; a moved-away item skips both because the content now belongs to the new item. In
 * both cases the owning TabManager is asked, on the next event-loop cycle, to close the tab.
 */
package t3.utils.ao.tabs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ToolBarMouseTracker;

public class DTabItem extends StyledTabItem implements ToolBarMouseTracker {

    private static int nextId = 0;
    /**
     * Per-instance sequence number from a static counter, used only by toString; for example, the
     * fourth item created prints as DTI.3.
     */
    private final int id = nextId++;
    protected boolean closable = true;

    protected final TabManager folderComposite;

    protected List<DisposeCallback> disposeCallbacks = new ArrayList<>();
    protected List<ListenerCallback> listenerCallbacks = new ArrayList<>();
    protected List<TabMoveCallback> moveCallbacks = new ArrayList<>();
    /**
     * Keyed by name; addNamedCallback keeps the first callback registered under a name and ignores
     * later ones.
     */
    protected Map<String, TabCallback> namedCallbacks = new HashMap<>();

    /**
     * Cleared by moveTo just before it disposes the old item, so onDispose leaves the transferred
     * content and callbacks alone.
     */
    protected boolean attached = true;
    protected boolean detachable = true;
    /**
     * Set by closeControl when there is no content yet, and consumed by the next setControl.
     */
    private boolean closePending = false;
    private boolean restoreSkipped = false;

    protected Color color = null;

    public DTabItem(final DockTabFolder pFolder, final int pIndex, final boolean pDetachable) {
        super(pFolder, SWT.NONE, pIndex);
        detachable = pDetachable;
        folderComposite = pFolder.getOwner();
        // Registered through super because the overriding addDisposeListener only stores a
        // callback and does not hook the widget itself.
        super.addDisposeListener(this::onDispose);
    }

    public DTabItem(final DockTabFolder pFolder, final int pIndex) {
        this(pFolder, pIndex, true);
    }

    /**
     * Runs the content's pending work now, or defers it until setControl supplies content.
     */
    public void closeControl() {
        final TabContent tabControl = getTabControl();
        if (tabControl != null) {
            tabControl.runPending();
        } else {
            // Run once a control is set
            closePending = true;
        }
    }

    public TabContent getTabControl() {
        return (TabContent) super.getControl();
    }

    @Override
    public void setControl(final Control pControl) {
        // Null is allowed, and moveTo relies on it to detach content; any other control that is
        // not a TabContent is rejected.
        if (pControl != null && !(pControl instanceof TabContent)) {
            throw new IllegalArgumentException("must be an instance of DTabControl");
        }
        super.setControl(pControl);
        // The flag is cleared first; if the new control is null, closeControl simply sets it
        // again.
        if (closePending) {
            closePending = false;
            closeControl();
        }
        if (pControl != null) {
            folderComposite.notifyChanged();  // Notify when control is set
        }
    }

    protected void onDispose(final DisposeEvent pEvent) {
        if (attached) {
            // Each DisposeCallback is a factory applied to this item, so a listener added through
            // addDisposeListener comes back unchanged.
            disposeCallbacks.forEach(cb -> cb.apply(this).widgetDisposed(pEvent));
            final TabContent tabControl = getTabControl();
            if (tabControl != null && !tabControl.isDisposed()) {
                tabControl.dispose();
            }
        }
        // Defer to next loop cycle
        WidgetUtils.asyncExec(() -> folderComposite.closeTab(this));
    }

    protected DTabItem appendTo(final DockTabFolder pFolder) {
        return moveTo(pFolder, pFolder.getItemCount());
    }

    /**
     * The returned item replaces this one, which is disposed before returning, so callers must
     * keep the returned item. A negative index appends to the new folder.
     */
    protected DTabItem moveTo(final DockTabFolder pNewFolder, final int pIndex) {
        // Fish old items out
        final TabContent tabControl = getTabControl();
        // Detaches the content from this item before reparenting; passing null skips the owner
        // notification.
        setControl(null);
        tabControl.setParent(pNewFolder);

        // Create the new item
        final DTabItem newTab = new DTabItem(pNewFolder, pIndex < 0 ? pNewFolder.getItemCount() : pIndex,
                detachable);

        // Replays every callback onto the new item; registerListenerCallback applies each factory
        // again to the new item and hooks the resulting SWT listener.
        disposeCallbacks.forEach(newTab::registerDisposeCallback);
        listenerCallbacks.forEach(newTab::registerListenerCallback);
        moveCallbacks.forEach(newTab::addMoveCallback);
        namedCallbacks.forEach(newTab::addNamedCallback);

        newTab.setControl(tabControl);
        newTab.setShowClose(getShowClose());
        newTab.setStyledText(getStyledText());
        newTab.setToolTipText(getToolTipText());
        newTab.setColor(getColor());
        pNewFolder.setSelection(newTab);
        pNewFolder.getOwner().onTabUpdated(newTab);

        // Fix up control for layout
        tabControl.setVisible(true);

        // Notify listeners
        moveCallbacks.forEach(cb -> cb.accept(this, newTab));

        // Must come before dispose, otherwise onDispose would dispose content that now belongs to
        // the new item.
        attached = false;
        dispose();
        return newTab;
    }

    public DTabItem reposition(final int pIndex) {
        // Even within the same folder, this builds a new item through moveTo and disposes this
        // one.
        return moveTo(getTabFolder(), pIndex);
    }

    /**
     * A forced close disposes the tab; otherwise its content may refuse, as in tryClose.
     */
    public boolean close(final boolean pForce) {
        if (pForce) {
            dispose();
            return true;
        }
        return tryClose(false);
    }

    /**
     * A tab left without content because the session restore was cancelled; it can only be closed.
     */
    public void setRestoreSkipped(final boolean pSkipped) {
        restoreSkipped = pSkipped;
        // Shows the close button whether the flag is being set or cleared.
        setShowClose(true);
    }

    public boolean isRestoreSkipped() {
        return restoreSkipped;
    }

    public void setClosable(final boolean pClosable) {
        closable = pClosable;
    }

    public boolean isClosable() {
        return closable;
    }

    @Override
    public boolean tryClose(final boolean pCheckOnly) {
        final TabContent tabControl = getTabControl();
        // Only content that implements ToolBarMouseTracker can refuse; any other content, or no
        // content, lets the tab be disposed.
        if (tabControl instanceof ToolBarMouseTracker && !((ToolBarMouseTracker) tabControl).tryClose(pCheckOnly)) {
            // Content refused to close -- do not close
            return false;
        }
        this.dispose();
        return true;
    }

    public DockTabFolder getTabFolder() {
        return (DockTabFolder) super.getParent();
    }

    @Override
    public void addDisposeListener(final DisposeListener pListener) {
        // Stored instead of hooked directly: it fires from onDispose only while attached, and it
        // is copied to the item that replaces this one after a move.
        registerDisposeCallback(tab -> pListener);
    }

    public void registerDisposeCallback(final DisposeCallback pListener) {
        disposeCallbacks.add(pListener);
    }

    @Override
    public void addListener(final int pEventType, final Listener pListener) {
        // Wraps the event type and listener as a constant factory so that moveTo can hook them
        // again on the new item.
        registerListenerCallback(tab -> new Pair<>(pEventType, pListener));
    }

    public void registerListenerCallback(final ListenerCallback pListener) {
        listenerCallbacks.add(pListener);
        // The first value of the pair is the SWT event type and the second is the listener.
        final Pair<Integer, Listener> apply = pListener.apply(this);
        super.addListener(apply.getFirst(), apply.getSecond());
    }

    public void addMoveCallback(final TabMoveCallback pCallback) {
        moveCallbacks.add(pCallback);
    }

    public void addNamedCallback(final String pName, final TabCallback pCallback) {
        namedCallbacks.putIfAbsent(pName, pCallback);
    }

    @Override
    public String toString() {
        return "DTI." + id;
    }

    public void setColor(final Color pColor) {
        color = pColor;
        // Notifies the owner before redrawing; both steps need the item to still be in a
        // DockTabFolder.
        refreshFolder();
        getTabFolder().redraw();
    }

    public Color getColor() {
        return color;
    }

    public boolean isDetachable() {
        return detachable;
    }

    @Override
    public void setText(final String pText) {
        // Plain text goes through the styled path so that title changes also notify the owner.
        setStyledText(new StyledString(pText));
    }

    @Override
    public void setStyledText(final StyledString pTitle) {
        super.setStyledText(pTitle);
        refreshFolder();
    }

    public void refreshFolder() {
        getTabFolder().getOwner().onTabUpdated(this);
    }

    @Override
    public CTabFolder getParent() {
        return getTabFolder();
    }

    @Override
    public Control getControl() {
        return getTabControl();
    }
}
