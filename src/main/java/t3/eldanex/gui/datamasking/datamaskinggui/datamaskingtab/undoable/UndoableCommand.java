/*
 * Contract for a user action that can run, be undone and be redone.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

public interface UndoableCommand {
  public boolean execute();

  public void undo();

  public void redo();
}
