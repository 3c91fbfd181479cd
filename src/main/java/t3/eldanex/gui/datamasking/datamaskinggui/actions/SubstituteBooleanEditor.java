package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.BooleanSubstitutionInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;
import app.schedule.ColumnScanner;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/*	<p>	This {@link SubstituteBooleanEditor} class is the editor panel used for substituting a whole boolean value
	 inside the Data Masking dialog. It extends {@link BaseOptionsPanel} class.
*/
class SubstituteBooleanEditor extends BaseOptionsPanel
{
  // The button that represents the 'true' option.
  Button trueButton;
  // The button that represents the 'false' option.
  Button falseButton;
  // Variable to hold the boolean value for the 'substitute whole boolean value' functionality.
  boolean booleanValue = PercentageDefaults.DEFAULT_BOOLEAN_VALUE;

  /** constructor for SubstituteBooleanEditor
   @param parent the parent composite
   @param updateNotifier for updating changes
   */
  public SubstituteBooleanEditor(
      Composite parent, MaskingEvents updateNotifier
  )
  {
    super( parent, updateNotifier );

    this.actionType = MaskingType.SUBSTITUTE_ENTIRE_BOOLEAN_VALUE;

    ColumnScanner.addLabeledControl( this, "New boolean value:", panel ->
    {
      // Create and configure a composite control with gridlayout for the new boolean value selection
      var twoButtonsPanel = new Composite( panel, SWT.NONE );
      twoButtonsPanel.setLayout( LayoutBuilder.create()
          .equalWidth( true ).columns( 2 ).build() );
      twoButtonsPanel.setLayoutData( LayoutDataBuilder.create()
          .grab( true, false ).build() );

      // Both radios share twoButtonsPanel, so SWT keeps at most one of them selected when the user
      // clicks.
      this.trueButton = new Button( twoButtonsPanel, SWT.RADIO );
      this.trueButton.setText( "true" );
      // Value listeners are added here, before the update listeners in initialize. SWT calls
      // listeners in registration order, so booleanValue is already set when the notifier fires.
      this.trueButton.addSelectionListener( new TrueButtonSelectionListener( this ) );

      this.falseButton = new Button( twoButtonsPanel, SWT.RADIO );
      this.falseButton.setText( "false" );
      this.falseButton.addSelectionListener( new FalseButtonSelectionListener( this ) );

      return twoButtonsPanel;
    } );

    // Programmatic setSelection fires no selection event; booleanValue already holds the same
    // default from its initializer.
    if ( PercentageDefaults.DEFAULT_BOOLEAN_VALUE )
    {
      this.trueButton.setSelection( true );
    }
    else
    {
      this.falseButton.setSelection( true );
    }
  }

  // Method to sync current state of this panel with <code>MaskingRule</code>.
  @Override
  protected void save( final MaskingRule rule )
  {
    super.save( rule );

    // The entry for SUBSTITUTE_ENTIRE_BOOLEAN_VALUE must be a BooleanSubstitutionInfo or the cast
    // fails.
    var maskingRule = ( BooleanSubstitutionInfo ) rule.getOptions()
        .get( MaskingType.SUBSTITUTE_ENTIRE_BOOLEAN_VALUE );

    maskingRule.setBooleanSubstitutionVal( this.booleanValue );
  }

  // Method to sync <code>MaskingRule</code> with current state of this panel.
  @Override
  protected void load( final MaskingRule rule )
  {
    super.load( rule );

    this.booleanValue = ( ( BooleanSubstitutionInfo ) rule.getOptions()
        .get( this.actionType ) ).getBooleanSubstitutionVal();

    // Both buttons are set because setSelection on one radio does not clear its sibling, and no
    // event updates booleanValue here.
    if ( this.booleanValue )
    {
      this.trueButton.setSelection( true );
      this.falseButton.setSelection( false );
    }
    else
    {
      this.falseButton.setSelection( true );
      this.trueButton.setSelection( false );
    }
  }

  // Method to initialize the boolean editor.
  // It adds update listeners to the radio buttons and triggers layout.
  @Override
  protected void setupControls()
  {
    this.trueButton.addSelectionListener( new TrueUpdateSelectionListener( this ) );
    this.falseButton.addSelectionListener( new FalseUpdateSelectionListener( this ) );

    this.descriptionLabel.setText( "This method substitutes "
        + "the field values with the specified boolean." );

    // Redraw and layout the editor to reflect the updated components and values.
    layout();
  }
}
