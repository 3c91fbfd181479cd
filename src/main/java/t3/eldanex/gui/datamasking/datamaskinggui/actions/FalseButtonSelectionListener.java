package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

// Listener for handling selection events on the 'FALSE button' radio button.
class FalseButtonSelectionListener extends SelectionAdapter
{
  final SubstituteBooleanEditor owner;

  FalseButtonSelectionListener( SubstituteBooleanEditor owner )
  {
    this.owner = owner;
  }

  /**
   * Also fires when the true radio takes the selection and SWT deselects this one; both listeners
   * then store the same value.
   */
  @Override
  public void widgetSelected( SelectionEvent e )
  {
    // The value is true whenever the 'FALSE button' is not selected.
    this.owner.booleanValue = !this.owner.falseButton.getSelection();
  }
}
