package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

// Listener to toggle between fixed and random percentage input modes.
class FixedPercentageToggleListener extends SelectionAdapter
{
  final StackLayout stackLayout;
  final Composite fixedControlsComposite;
  final Composite randomControlsComposite;
  final Composite parentComposite;
  final SubtractNumericEditor owner;

  FixedPercentageToggleListener( 
      SubtractNumericEditor owner, 
      StackLayout stackLayout, Composite fixedControlsComposite, 
      Composite randomControlsComposite, Composite parentComposite )
  {
    this.owner = owner;
    this.stackLayout = stackLayout;
    this.fixedControlsComposite = fixedControlsComposite;
    this.randomControlsComposite = randomControlsComposite;
    this.parentComposite = parentComposite;
  }

  @Override
  public void widgetSelected( SelectionEvent e )
  {
    // Get the current selection state of the 'use fixed percentage' checkbox.
    boolean isFixedPercentageChecked = 
        this.owner.useFixedPercentageCheckbox.getSelection();

    // choose which group to make visible
    this.stackLayout.topControl = isFixedPercentageChecked ? 
        this.fixedControlsComposite : 
        this.randomControlsComposite;
    
    // StackLayout only applies the new topControl on layout; without the layout call below, the
    // previous group stays shown.
    this.stackLayout.topControl.setVisible( true );  
    
    // notify the parent that the layout should be adjusted
    this.parentComposite.layout();
    
    // writeToInfo reads this flag, not the checkbox, so it must be set on every toggle, including
    // the synthetic one from readFromInfo.
    this.owner.useSubtractFixedPercentage = isFixedPercentageChecked;
  }
}
