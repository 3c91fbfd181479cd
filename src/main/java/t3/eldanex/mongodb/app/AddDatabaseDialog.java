/*
 * Asks for the name of a new database in a JFace input dialog and adds a notice panel beneath the
 * text field. The notice says the node lasts only until refresh unless a collection is created in
 * it.
 */
package t3.eldanex.mongodb.app;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.InfoMessagePanel;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

class AddDatabaseDialog extends InputDialog {

  AddDatabaseDialog(Shell parentShell, String initialValue) {
    // The null validator means the dialog accepts any text, including an empty name.
    super(parentShell, "Add Database", "Database Name", initialValue, null);
  }

  @Override
  public Control createDialogArea(Composite parent) {
    Composite composite = (Composite) super.createDialogArea(parent);
    Composite infoMessageNavigator = new InfoMessagePanel(composite,
        "This will add a database node in the connection tree.\n\nNote that MongoDB does not provide a way to create an empty database. The database is automatically created when a collection is created in it. Therefore the newly added node will disappear on refresh unless you add at least one collection to it.");
    // Grabs horizontal but not vertical space, so the notice widens with the dialog and keeps its
    // natural height.
    infoMessageNavigator.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(1, 1).build());
    return composite;
  }

  @Override
  protected Point getInitialSize() {
    // Width is fixed at 600 scaled units and height is computed from the content, so the long
    // notice wraps instead of stretching the dialog sideways.
    return getShell().computeSize(WidgetUtils.scale(600), SWT.DEFAULT, true);
  }
}
