/*
 * Holds one shortcut registration and removes it when the widget it is attached to reports
 * disposal, so the shortcut does not outlive the tab.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

import t3.utils.shortcuts.ShortcutRegistration;

/**
 * Removes a tab's global shortcut when the tab is disposed.
 */
class ShortcutDisposeListener implements DisposeListener {

    final ShortcutRegistration registration;

    ShortcutDisposeListener(final CollectionTabBase tab, final ShortcutRegistration registration) {
        this.registration = registration;
    }

    @Override
    public void widgetDisposed(final DisposeEvent e) {
        registration.remove();
    }
}
