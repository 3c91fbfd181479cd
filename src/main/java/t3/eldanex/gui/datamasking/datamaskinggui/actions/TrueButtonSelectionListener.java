package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

// Listener for handling selection events on the 'TRUE button' radio button.
class TrueButtonSelectionListener extends SelectionAdapter
{
  final SubstituteBooleanEditor owner;

  TrueButtonSelectionListener( SubstituteBooleanEditor owner )
  {
    this.owner = owner;
  }

  /**
   * Fires on selection and on deselection, so getSelection gives the new state either way.
   */
  @Override
  public void widgetSelected( SelectionEvent e )
  {
    // Get the current selection state of the 'TRUE button'.
    this.owner.booleanValue = this.owner.trueButton.getSelection();
  }
}
