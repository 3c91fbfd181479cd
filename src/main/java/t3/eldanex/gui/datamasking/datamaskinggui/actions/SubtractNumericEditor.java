package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SubtractNumericValueInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import app.schedule.ColumnScanner;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/*	<p> The {@link SubtractNumericEditor} class is an extension of the {@link AbstractOptionsPanel} that
		provides a user interface for setting up data masking rules to subtract a fixed or random percentage 
		from numeric data. This class is intended for numeric fields, and it allows for specifying a fixed 
		value or a range for random value selection within the mask.
*/
class SubtractNumericEditor extends BaseOptionsPanel
{
  // This Text field is for specifying a whole number for 
  // subtracting a fixed percentage from numeric data.
  Text percentageValueText;
  
  // This Text field is used along with randomPercentage2Text to specify a range for subtracting a random percentage.
  Text randomPercentage1Text;
  
  // This Text field is used along with randomPercentage1Text to specify a range for subtracting a random percentage.
  Text randomPercentage2Text;
  
  // This Checkbox button is used for determining whether to use a fixed percentage or a random range for masking the numeric data.
  Button useFixedPercentageCheckbox;
  
  // Internal flag to store the state of the checkbox for using a fixed percentage. True if fixed mode, false if random.
  boolean useSubtractFixedPercentage = false;

  // Constructor initializes the panel and sets up the UI elements for the masking type.
  public SubtractNumericEditor( Composite parent, 
      MaskingEvents updateNotifier )
  {
    super( parent, updateNotifier, true );

    this.actionType = MaskingType.SUBTRACT_PERCENTAGE_FROM_NUMBER;

    // options panel to include a checkbox to select fixed or random percentage 
    ColumnScanner.addLabeledControl( this, "Use fixed percentage:", panel -> 
    {
      // creating the checkbox that toggles between  
      // Fixed percentage reduction (using percentageValueText) and
      // Random percentage reduction (using randomPercentage1Text and randomPercentage2Text)
      this.useFixedPercentageCheckbox = new Button( panel, SWT.CHECK );
      this.useFixedPercentageCheckbox.setSelection( false );
      this.useFixedPercentageCheckbox.setSelection( PercentageDefaults.DEFAULT_USE_FIXED_PERCENTAGE );
      
      return this.useFixedPercentageCheckbox;
    } );

    // This Stack layout is used to switch between
    // the fixed percentage and random percentage controls.
    var layoutStack = new Composite( this, SWT.NONE );
    // StackLayout shows only topControl; both option groups are children of layoutStack and occupy
    // the same space.
    StackLayout stackLayout = new StackLayout();
    layoutStack.setLayout( stackLayout );
    layoutStack.setLayoutData( LayoutDataBuilder.create()
        .grab( true, false ).span( 2, 1 ).build() );

    // random percentage controls - with two text fields for specifying a range to inject randomness
    var randomComposite = ColumnScanner.addLabeledControl( layoutStack, "Percentage interval:", ( Composite pn ) ->
    {
      // creating a composite panel for (3 column) layout
      var p = new Composite( pn, SWT.NONE );
      p.setLayout( LayoutBuilder.create()
          .margins( 0, 0 ).columns( 3 ).equalWidth( false ).build() );
      p.setLayoutData( LayoutDataBuilder.create()
          .grab( true, false ).build() );

      this.randomPercentage1Text = new Text( p, SWT.NONE );
      this.randomPercentage1Text.setLayoutData( LayoutDataBuilder.create()
          .grab( true, false ).build() );
      // Masking value should only accept numeric values
      this.randomPercentage1Text.addVerifyListener( e ->
      {
        // Only digits may be inserted, so a percentage can never be typed as negative or
        // fractional.
        String text = e.text;
        char[] chars = new char[text.length()];
        text.getChars( 0, chars.length, chars, 0 );
        for ( char ch : chars )
        {
          if ( ( '0' > ch ) || ( ch > '9' ) )
          {
            e.doit = false;
            return;
          }
        }
      } );
      // Modify listeners are only added in initialize, so setting this default raises no event.
      this.randomPercentage1Text.setText( Integer.toString( PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_1 ) );
      this.randomPercentage1Text.addFocusListener( new SubtractRandomPercentage1FocusListener( this ) );

      var spacerLabel = new Label( p, SWT.NONE );
      spacerLabel.setText( " - " );

      this.randomPercentage2Text = new Text( p, SWT.NONE );
      this.randomPercentage2Text.setLayoutData( LayoutDataBuilder.create()
          .grab( true, false ).build() );
      // Masking value should only accept numeric values
      this.randomPercentage2Text.addVerifyListener( e ->
      {
        String text = e.text;
        char[] chars = new char[text.length()];
        text.getChars( 0, chars.length, chars, 0 );
        for ( char ch : chars )
        {
          if ( ( '0' > ch ) || ( ch > '9' ) )
          {
            e.doit = false;
            return;
          }
        }
      } );
      this.randomPercentage2Text.setText( Integer.toString( PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_2 ) );
      this.randomPercentage2Text.addFocusListener( new SubtractRandomPercentage2FocusListener( this ) );

      return p;
    } );

    // fixed percentage controls - with a single text field for specifying a single percentage
    var fixedComposite = ColumnScanner.addLabeledControl( layoutStack, "Percentage value:", ( Composite pn ) ->
    {
      this.percentageValueText = new Text( pn, SWT.BORDER );
      this.percentageValueText.setLayoutData( LayoutDataBuilder.create().grab( true, false ).build() );

      // Masking value should only accept numeric values
      this.percentageValueText.addVerifyListener( e ->
      {
        String text = e.text;
        char[] chars = new char[text.length()];
        text.getChars( 0, chars.length, chars, 0 );
        for ( char ch : chars )
        {
          if ( ( '0' > ch ) || ( ch > '9' ) )
          {
            e.doit = false;
            return;
          }
        }
      } );
      this.percentageValueText.setText( Integer.toString( PercentageDefaults.DEFAULT_FIXED_PERCENTAGE ) );

      this.percentageValueText.addFocusListener( new SubtractFixedPercentageFocusListener( this ) );

      return this.percentageValueText;
    } );

    // add listener to toggle fixed vs. random controls
    this.useFixedPercentageCheckbox.addSelectionListener( 
        new FixedPercentageToggleListener( this, 
           stackLayout, fixedComposite, randomComposite, layoutStack ) );

    
    // Until a selection event runs FixedPercentageToggleListener, the random controls stay on top
    // and useSubtractFixedPercentage stays false, whatever the checkbox shows.
    stackLayout.topControl = randomComposite;
  }

  // Fetch the user-entered fixed percentage to subtract, with a default fallback
  public Integer getSubtractFixedPercentage()
  {
    // Blank text returns the default without rewriting the field.
    String text = this.percentageValueText.getText();

    if ( StringUtils.isBlank( text ) )
    {
      return PercentageDefaults.DEFAULT_FIXED_PERCENTAGE;
    }

    try
    {
      // After digit filtering only overflow can fail, e.g. "3000000000" is above
      // Integer.MAX_VALUE.
      return Integer.parseInt( text );
    }
    catch ( final NumberFormatException ex )
    { // user entered bad input

      // setText fires the modify listener from initialize, so a reset raises EXAMPLE_UPDATE.
      this.percentageValueText.setText( Integer.toString( PercentageDefaults.DEFAULT_FIXED_PERCENTAGE ) );
      return PercentageDefaults.DEFAULT_FIXED_PERCENTAGE;
    }
  }

  // Fetch the user-entered start of a random percentage range, with a default fallback
  public Integer getSubtractRandomPercentage1()
  {
    // Same fallback rules as the fixed percentage: blank gives the default, overflow also rewrites
    // the field.
    String text = this.randomPercentage1Text.getText();

    if ( StringUtils.isBlank( text ) )
    {
      return PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_1;
    }

    try
    {
      return Integer.parseInt( text );
    }
    catch ( final NumberFormatException ex )
    { // user entered bad input

      this.randomPercentage1Text.setText( Integer.toString( PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_1 ) );
      return PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_1;
    }
  }

  // Fetches the user-entered end of a random percentage range, with a default fallback
  public int getSubtractRandomPercentage2()
  {
    // Same fallback rules as the lower bound, using DEFAULT_RANDOM_PERCENTAGE_2.
    String text = this.randomPercentage2Text.getText();

    if ( StringUtils.isBlank( text ) )
    {
      return PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_2;
    }

    try
    {
      return Integer.parseInt( text );

    }
    catch ( final NumberFormatException ex )
    { // user entered bad input

      this.randomPercentage2Text.setText( Integer.toString( PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_2 ) );
      return PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_2;
    }
  }

  // Returns whether the fixed percentage mode is selected
  public boolean isUseSubtractFixedPercentage()
  {
    // Mirrors the checkbox only after FixedPercentageToggleListener has run.
    return this.useSubtractFixedPercentage;
  }

  @Override
  protected void save( final MaskingRule rule )
  {
    super.save( rule );

    // All three numbers are saved whatever the mode, so switching mode later keeps the other
    // mode's values.
    var actionInfo = ( SubtractNumericValueInfo ) rule.getOptions().get( 
        MaskingType.SUBTRACT_PERCENTAGE_FROM_NUMBER );

    // Saving the state of the checkbox to determine which mode -
    // fixed or random - to use for subtracting the percentage.
    actionInfo.setUseSubtractFixedPercentage(
        this.useSubtractFixedPercentage );

    // Saving below 3 defined values back into
    // SubtractNumericValueInfo  -
    // "Subtract Fixed Percentage (comes from percentageValueText)",
    // "Subtract Random Percentage 1 (comes from randomPercentage1Text)",
    // "Subtract Random Percentage 2 (comes from randomPercentage2Text)".
    actionInfo.setSubtractRandomPercentage1( getSubtractRandomPercentage1() );
    
    actionInfo.setSubtractRandomPercentage2( getSubtractRandomPercentage2() );
    
    actionInfo.setSubtractFixedPercentage( getSubtractFixedPercentage() );
  }

  @Override
  protected void load( final MaskingRule rule )
  {
    super.load( rule );

    // loads in  values of 3 text fields
    // We are getting these from our saved SubtractNumericValueInfo for this actionType.
    var actionInfo = ( SubtractNumericValueInfo ) rule.getOptions()
        .get( this.actionType );

    // Each setText fires the modify listeners, so after initialize a load raises EXAMPLE_UPDATE
    // once per field.
    this.percentageValueText.setText( Integer.toString(
        actionInfo.getSubtractFixedPercentage() ) );
    this.randomPercentage1Text.setText( Integer.toString(
        actionInfo.getSubtractRandomPercentage1() ) );
    this.randomPercentage2Text.setText( Integer.toString(
        actionInfo.getSubtractRandomPercentage2() ) );

    // Updating the state of the checkbox based on the saved settings.
    this.useFixedPercentageCheckbox.setSelection(
        actionInfo.isUseSubtractFixedPercentage() );

    // setSelection fires no event in SWT. This manual Selection makes
    // FixedPercentageToggleListener swap the stack and sync useSubtractFixedPercentage, and it
    // also reaches the update listener. It must stay after setSelection.
    this.useFixedPercentageCheckbox.notifyListeners( SWT.Selection, null );
  }

  @Override
  protected void setupControls()
  {
    // Added after the toggle listener from the constructor, so the stack and the flag are updated
    // before the example refreshes.
    this.useFixedPercentageCheckbox.addSelectionListener(
        new SubtractFixedPercentageUpdateListener( this ) );

    this.randomPercentage1Text.addModifyListener( e ->
        this.updateNotifier.handleEvent( UpdateEventType.EXAMPLE_UPDATE, null ) );
    this.randomPercentage2Text.addModifyListener( e ->
        this.updateNotifier.handleEvent( UpdateEventType.EXAMPLE_UPDATE, null ) );
    this.percentageValueText.addModifyListener( e ->
        this.updateNotifier.handleEvent( UpdateEventType.EXAMPLE_UPDATE, null ) );

    this.descriptionLabel.setText( "This method subtracts from a field "
        + "value a fixed percentage or a random one defined within a "
        + "given range. In case values are not set explicitly, " + 
        AppInfo.getName() + " will use default values." );
  }
}
