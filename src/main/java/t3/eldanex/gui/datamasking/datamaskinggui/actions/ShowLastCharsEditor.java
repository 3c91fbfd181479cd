package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.ShowLastCharsInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import app.schedule.ColumnScanner;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;

/**
 * <p>
 * The ShowLastCharsEditor class extends BaseOptionsPanel and provides a
 * user interface for defining masking rules that mask all characters except the
 * last 'N' characters of a field value.
 * <p>
 * This class is part of the Data Masking tool, it allows users to customize how
 * they obfuscate data when using the 'SHOW_ONLY_LAST_CHARACTERS' method of
 * masking.
 */
class ShowLastCharsEditor extends BaseOptionsPanel
{
  // The text input that controls the number of last characters to show.
  Text charsText;

  /**
   * Constructs the ShowLastCharsEditor with a parent composite and an update
   * notifier.
   *
   * @param parent
   *          the parent composite.
   * @param updateNotifier
   *          the notifier that handles updates.
   */
  public ShowLastCharsEditor(
      Composite parent, MaskingEvents updateNotifier
  )
  {
    super( parent, updateNotifier, true );

    // Setting the masking type for this editor
    actionType = MaskingType.SHOW_ONLY_LAST_CHARACTERS;

    // Create a new labeled panel for specifying the number of characters.
    ColumnScanner.addLabeledControl( this, "Number of characters:", panel ->
    {
      // Create and configure a text field for entering the number of characters
      // to be shown using the 'SHOW LAST N CHARACTERS' method.
      this.charsText = ( Text ) WidgetFactory.TEXT.create( panel );
      this.charsText.setLayoutData( LayoutDataBuilder.create()
          .grab( true, false ).build() );

      // Masking value should only accept numeric values
      this.charsText.addVerifyListener( e ->
      {
        // e.text is only the text being inserted. Deletions carry empty text and pass, while a
        // paste holding any non-digit is rejected whole, so the count can never be typed negative.
        String text = e.text;
        char[] chars = new char[text.length()];
        text.getChars( 0, chars.length, chars, 0 );
        for ( char ch : chars )
        {
          if ( '0' > ch || ch > '9' )
          {
            e.doit = false;
            return;
          }
        }
      } );

      // Refills the field with the default when focus leaves it blank.
      this.charsText.addFocusListener( new ShowLastCharsFocusListener( this ) );

      // Set the default number of characters for masking.
      this.charsText.setText( Integer.toString( PercentageDefaults.DEFAULT_SHOW_LAST_CHARS ) );

      return this.charsText;
    } );
  }

  /**
   * Writes the current state of the panel to the provided
   * <code>MaskingRule</code>.
   *
   * @param rule
   *          the MaskingRule to which the panel's state is written.
   */
  @Override
  protected void save( final MaskingRule rule )
  {
    super.save( rule );
    // The rule's action infos must map SHOW_ONLY_LAST_CHARACTERS to a ShowLastCharsInfo; otherwise
    // the cast fails, or the setter call fails if there is no entry.
    ShowLastCharsInfo showLastCharsInfo = ( ShowLastCharsInfo ) rule.getOptions()
        .get( MaskingType.SHOW_ONLY_LAST_CHARACTERS );

    showLastCharsInfo.setShowLastCharsValue( parseLastCharsCount() );
  }

  /**
   * Sets the panel's state based on the provided <code>MaskingRule</code>.
   *
   * @param maskingRule
   *          the MaskingRule providing the panel's state.
   */
  @Override
  protected void load( final MaskingRule maskingRule )
  {
    super.load( maskingRule );
    ShowLastCharsInfo info = ( ShowLastCharsInfo ) maskingRule.getOptions()
        .get( actionType );
    // setText fires the modify listener added in initialize, so loading a rule also raises
    // METHOD_UPDATE once initialize has run.
    charsText.setText( Integer.toString( info.getShowLastCharsValue() ) );
  }

  /**
   * Initializes the editor by adding listeners and setting the description
   * text.
   */
  @Override
  protected void setupControls()
  {
    // Adds a modification listener to the text field to notify changes.
    this.charsText.addModifyListener( e ->
        this.updateNotifier.handleEvent( UpdateEventType.METHOD_UPDATE, null ) );

    // Provides a short description of the method being edited.
    this.descriptionLabel.setText( "This method masks all the "
        + "characters of a field value excluding the last n characters." );

    // Redraw and layout the editor to reflect the updated components and values.
    layout();
  }

  // Parses the number of characters to be shown from the text field.
  public int parseLastCharsCount()
  {
    // Blank text returns the default without rewriting the field.
    String text = this.charsText.getText();

    if ( StringUtils.isBlank( text ) )
    {
      return PercentageDefaults.DEFAULT_SHOW_LAST_CHARS;
    }

    try
    {
      // Digit-only text can still overflow: "2147483648" exceeds Integer.MAX_VALUE, throws, and
      // lands in the fallback below.
      return Integer.parseInt( text );
    }
    catch ( final NumberFormatException ex )
    { // user entered bad input
      // Rewriting the field fires its modify listener, so bad text found during writeToInfo also
      // raises METHOD_UPDATE.
      this.charsText.setText( Integer.toString( PercentageDefaults.DEFAULT_SHOW_LAST_CHARS ) );
      return PercentageDefaults.DEFAULT_SHOW_LAST_CHARS;
    }
  }
}
