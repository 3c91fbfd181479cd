/*
 * Holds one SQL-tab tip tour at a time in a static field and shows five fixed notes, numbered 0 to
 * 4, through the guide window's note display. A note's Next button runs the runnable that addTip
 * registered under the next higher number, so registering under the same numbers chains the tips.
 */
package t3.eldanex.gui.tour;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The tips shown the first time an SQL tab opens.
 */
public final class SqlTipWindow extends GuideWindow {
  private static SqlTipWindow instance;

  private SqlTipWindow(Shell owner) {
    super(owner);
  }

  /**
   * Resets any earlier tour first, so its open note is disposed and its steps cleared before the
   * field points at the new one.
   */
  public static void createInstance(Shell owner) {
    if (instance != null) {
      instance.reset();
    }
    instance = new SqlTipWindow(owner);
  }

  public static SqlTipWindow getInstance() {
    // Null until createInstance has been called once.
    return instance;
  }

  public void addTip(int index, Runnable show, Control anchor) {
    add(index, show, anchor);
  }

  public void showWelcomeTip() {
    showNote(0, null, "Query MongoDB with SQL", "Write SQL SELECT statements and run them against your MongoDB collections.");
  }

  public void showEditorTip(Control editor) {
    showNote(1, editor, "SQL editor", "Type your query here. Auto-completion suggests collections and fields.");
  }

  public void showToolbarTip(Control toolBar) {
    showNote(2, toolBar, "Run your query", "Execute the statement, or the one at the cursor, from the toolbar.");
  }

  public void showResultsTip(Control results) {
    showNote(3, results, "Results", "The documents the query returns appear here, and the Query Code tab shows the equivalent MongoDB query.");
  }

  public void showFinalTip() {
    showNote(4, null, "That's it", "You are ready to query with SQL.");
  }
}
