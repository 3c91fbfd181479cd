package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;

// Listener for updating the notifier on selection of the "'TRUE' button".
class TrueUpdateSelectionListener extends SelectionAdapter
{
  final SubstituteBooleanEditor owner;

  TrueUpdateSelectionListener( SubstituteBooleanEditor owner )
  {
    this.owner = owner;
  }

  /**
   * Also fires when this radio is deselected, so one click raises METHOD_UPDATE twice, once from
   * each button's update listener.
   */
  @Override
  public void widgetSelected( SelectionEvent e )
  {
    // Notify about the change when 'True' button is selected.
    this.owner.updateNotifier.handleEvent(
        UpdateEventType.METHOD_UPDATE, null );
  }
}
