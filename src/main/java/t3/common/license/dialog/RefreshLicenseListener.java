/*
 * Starts authentication for a connection through the license panel's account session and, once it
 * succeeds, replaces the given panel with a "Checking license status..." label and refreshes the
 * license status. Failures during authentication are only logged, and the panel is left as it was.
 */
package t3.common.license.dialog;

import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.pmw.tinylog.Logger;

import t3.common.account.ConnectionInfo;

class RefreshLicenseListener extends SelectionAdapter {

    RefreshLicenseListener(LicensePanel owner, ConnectionInfo connection, Composite panel, Link link) {
      this.owner = owner;
      this.connection = connection;
      this.panel = panel;
      this.link = link;
    }

    final LicensePanel owner;

    final ConnectionInfo connection;

    final Composite panel;

    final Link link;

    @Override
    public void widgetSelected(SelectionEvent event) {
      try {
        // authenticate returns a future; any exception it throws synchronously falls through to
        // the catch block below.
        CompletableFuture<Void> future = this.owner.accountSession.authenticate(this.connection);
        Composite panel = this.panel;
        // whenComplete receives either a result or an error. An error is logged and no UI change
        // is made.
        future.whenComplete((v, error) -> {
          if (error != null) {
            Logger.warn(error);
          } else {
            // The UI work is passed to runIfAlive with the owner panel, rather than run directly
            // from the completion callback.
            t3.utils.docking.WidgetUtils.runIfAlive(owner, () -> {
              // The old panel is disposed before the label is added, so the placeholder takes its
              // place in the owner's layout.
              panel.dispose();
              Label label = new Label(this.owner, SWT.WRAP);
              label.setLayoutData(this.owner.createLinkData());
              label.setText("Checking license status...");
              this.owner.layout(true, true);
              this.owner.refreshLicenseStatus();
            });
          }
        });
        // The link is shown as soon as authentication has started, before the future completes.
        link.setVisible(true);
      } catch (Exception ex) {
        Logger.error(ex);
      }
    }
}
