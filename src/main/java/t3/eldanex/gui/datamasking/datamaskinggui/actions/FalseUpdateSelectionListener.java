package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;

// Listener for updating the notifier on selection of the "'FALSE' button".
class FalseUpdateSelectionListener extends SelectionAdapter
{
  final SubstituteBooleanEditor owner;

  FalseUpdateSelectionListener( SubstituteBooleanEditor owner )
  {
    this.owner = owner;
  }

  /**
   * Runs after FalseButtonSelectionListener, which was registered earlier, so booleanValue is
   * already current when the example reruns.
   */
  @Override
  public void widgetSelected( SelectionEvent e )
  {
    // Notify about the change when 'False' button is selected.
    this.owner.updateNotifier.handleEvent(
        UpdateEventType.METHOD_UPDATE, null );
  }
}
