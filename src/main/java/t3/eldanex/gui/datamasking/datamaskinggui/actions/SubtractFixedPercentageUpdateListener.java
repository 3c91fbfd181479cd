package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;

// Listener for updating the notifier on selection of "Use fixed percentage" check box.
class SubtractFixedPercentageUpdateListener extends SelectionAdapter
{
  final SubtractNumericEditor owner;

  SubtractFixedPercentageUpdateListener( SubtractNumericEditor owner )
  {
    this.owner = owner;
  }

  /**
   * Fires on checking, on unchecking and for the synthetic event from readFromInfo, always as
   * EXAMPLE_UPDATE.
   */
  @Override
  public void widgetSelected( SelectionEvent e )
  {
    // Notify about the change when 'Use fixed percentage' check box is selected.
    this.owner.updateNotifier.handleEvent( UpdateEventType.EXAMPLE_UPDATE, 
        null );
  }
}
