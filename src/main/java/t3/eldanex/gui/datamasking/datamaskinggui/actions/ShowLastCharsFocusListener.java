package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;

// Listener for handling focus events on the show last chars text field.
class ShowLastCharsFocusListener extends FocusAdapter
{
  final ShowLastCharsEditor owner;

  ShowLastCharsFocusListener( ShowLastCharsEditor owner )
  {
    this.owner = owner;
  }

  /**
   * Only blank text is restored; an overflowing number stays until parseLastCharsCount replaces
   * it.
   */
  @Override
  public void focusLost( FocusEvent e )
  {
    // Check if the 'charsText' text field is empty.
    if ( StringUtils.isBlank( this.owner.charsText.getText() ) )
    {
      // Reset the text to the default value defined in PercentageDefaults.
      this.owner.charsText.setText( Integer.toString( PercentageDefaults.DEFAULT_SHOW_LAST_CHARS ) );
    }
  }
}
