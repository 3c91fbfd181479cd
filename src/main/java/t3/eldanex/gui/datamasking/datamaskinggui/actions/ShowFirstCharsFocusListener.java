/*
 * Restores the default count of first characters to show when the owning editor's count field
 * loses focus while blank, so the field is not left empty after the user moves away.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;

// Listener for handling focus events on the show first chars text field.
class ShowFirstCharsFocusListener extends FocusAdapter
{
  final ShowFirstCharsEditor parentEditor;

  ShowFirstCharsFocusListener( ShowFirstCharsEditor parentEditorParam )
  {
    this.parentEditor = parentEditorParam;
  }

  @Override
  public void focusLost( FocusEvent e )
  {
    var text = this.parentEditor.charCountText;

    // isBlank also treats whitespace-only text as empty, so that text is replaced as well; any
    // other text is left as typed.
    if ( StringUtils.isBlank( text.getText() ) )
    {
      text.setText( Integer.toString( PercentageDefaults.DEFAULT_SHOW_FIRST_CHARS ) );
    }
  }
}
