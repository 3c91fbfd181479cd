/*
 * Builds a resizable window that lists every Feature with the edition that brings it, plus a check
 * showing whether the licence has it. The constructor builds and sizes the whole window. show
 * centres it over the parent and opens it without waiting. onClose runs when the shell is
 * disposed.
 */
package t3.eldanex.gui.splash;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.docking.WidgetUtils;

/**
 * A non-modal window over the main window showing the feature gallery: each feature, the edition
 * that brings it, and whether the current licence has it.
 */
public class SplashDialog {
  private final Shell shell;
  private final Runnable onClose;

  /**
   * @param onClose runs when the window closes, or null
   */
  public SplashDialog(Shell parent, SplashType type, Runnable onClose) {
    this.onClose = onClose;
    shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
    shell.setText(AppInfo.getName() + " - " + type.getTitle());
    shell.setLayout(new GridLayout());
    Label intro = new Label(shell, SWT.WRAP);
    intro.setText("These are the features of " + AppInfo.getName() + ". Checked ones are available with your licence.");
    GridData introData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    introData.widthHint = WidgetUtils.scale(480);
    intro.setLayoutData(introData);
    Table table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.CHECK);
    table.setHeaderVisible(true);
    GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // A fixed height hint keeps the table from growing with its row count, so the table scrolls
    // and the Close button stays in view.
    tableData.heightHint = WidgetUtils.scale(300); // the rest scrolls, the Close button stays in view
    table.setLayoutData(tableData);
    for (String name : new String[] {"Feature", "Edition"}) {
      new TableColumn(table, SWT.LEFT).setText(name);
    }
    for (Feature feature : Feature.values()) {
      TableItem item = new TableItem(table, SWT.NONE);
      // Rows are added in Feature.values() order, so a row's index equals its feature's ordinal.
      // The selection listener relies on this.
      item.setText(new String[] {feature.getFeature(), feature.minimumEnablingEdition().displayString()});
      item.setChecked(AppInfo.hasFeature(feature));
    }
    // Clicking a checkbox toggles it. The listener sets it back to the licence's answer, so the
    // user cannot change the checks.
    table.addListener(SWT.Selection, e -> {
      if (e.detail == SWT.CHECK) {
        ((TableItem) e.item).setChecked(AppInfo.hasFeature(Feature.values()[table.indexOf((TableItem) e.item)]));
      }
    });
    for (TableColumn column : table.getColumns()) {
      // The columns are packed after the rows exist, so each column fits its widest text.
      column.pack();
    }
    Button close = new Button(shell, SWT.PUSH);
    close.setText("Close");
    close.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
    close.addListener(SWT.Selection, e -> shell.close());
    shell.setDefaultButton(close);
    // Listening for Dispose rather than the Close button also covers a window closed from its
    // title bar.
    shell.addListener(SWT.Dispose, e -> {
      if (this.onClose != null) {
        this.onClose.run();
      }
    });
    shell.setSize(WidgetUtils.scale(520), WidgetUtils.scale(560));
  }

  public Shell getShell() {
    return shell;
  }

  /** Opens the window centred over its parent; it does not block. */
  public void show() {
    var parent = shell.getParent().getBounds();
    var size = shell.getSize();
    // For example, a parent at x 100 with width 1000 and a window 520 wide gives x = 100 + (1000 −
    // 520) / 2 = 340.
    shell.setLocation(parent.x + (parent.width - size.x) / 2, parent.y + (parent.height - size.y) / 2);
    shell.open();
  }
}
