package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;

// Listener for handling focus events on the fixed percentage text field of a SubtractNumericEditor.
class SubtractFixedPercentageFocusListener extends FocusAdapter
{
  final SubtractNumericEditor owner;

  SubtractFixedPercentageFocusListener( SubtractNumericEditor owner )
  {
    this.owner = owner;
  }

  /**
   * Only blank text is refilled. The reset fires the field's modify listener, which raises
   * EXAMPLE_UPDATE once initialize has added it.
   */
  @Override
  public void focusLost( FocusEvent e )
  {
    // Check if the 'percentageValueText' field is empty when focus is lost.
    if ( StringUtils.isBlank( this.owner.percentageValueText.getText() ) )
    {
      // Reset to the default fixed percentage value defined in PercentageDefaults.
      this.owner.percentageValueText.setText( 
          Integer.toString( PercentageDefaults.DEFAULT_FIXED_PERCENTAGE ) );
    }

  }
}
