package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;

// Listener for handling focus events on the random percentage 1 text field of SubtractNumericEditor.
class SubtractRandomPercentage1FocusListener extends FocusAdapter
{
  final SubtractNumericEditor owner;

  SubtractRandomPercentage1FocusListener( SubtractNumericEditor owner )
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
    // Check if the 'randomPercentage1Text' field is empty when focus is lost.
    if ( StringUtils.isBlank( this.owner.randomPercentage1Text.getText() ) )
    {
      // Reset to the default percentage1 value defined in PercentageDefaults.
      this.owner.randomPercentage1Text.setText( 
          Integer.toString( PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_1 ) );
    }

  }
}
