/*
 * Shows a one-item context menu on a right click of the account e-mail label and, when the item is
 * chosen, copies the signed-in account's e-mail through the owning panel.
 */
package t3.common.license.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Offers "Copy email" in a context menu on a right click of the account e-mail.
 */
class CopyEmailMenuListener extends MouseAdapter {

    final LicensePanel owner;
    final CLabel label;

    CopyEmailMenuListener(LicensePanel owner, CLabel label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        // SWT numbers the right mouse button 3; other buttons do nothing.
        if (e.button != 3) {
            return;
        }
        // A new menu is built on each right click, on the label's shell.
        Menu menu = new Menu(label.getShell());
        MenuItem item = new MenuItem(menu, SWT.NONE);
        item.setText("Copy email");
        // The account is read when the item is chosen, so it is null if no account is signed in by
        // then.
        item.addListener(SWT.Selection, event -> owner.copyEmail(owner.accountSession.getAccount()));
        menu.setVisible(true);
    }
}
