/*
 * Runs when the fixed-percentage checkbox of an AddPercentagePanel changes. It brings either the
 * fixed value row or the range row to the top of the StackLayout and records the choice in the
 * panel's useFixedPercentage, which save later reads.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

class FixedPercentageToggleAdapter
    extends SelectionAdapter {

  final StackLayout stackLayout;
  final Composite   fixedPercentageGroup;
  final Composite   randomPercentageRangeGroup;
  final Composite   stackHost;
  final AddPercentagePanel  panel;

  FixedPercentageToggleAdapter(AddPercentagePanel panel,
                               StackLayout stackLayout,
                               Composite fixedPercentageGroup,
                               Composite randomPercentageRangeGroup,
                               Composite stackHost) {
    this.panel = panel;
    this.stackLayout = stackLayout;
    this.fixedPercentageGroup = fixedPercentageGroup;
    this.randomPercentageRangeGroup = randomPercentageRangeGroup;
    this.stackHost = stackHost;

  }

  @Override
  public void widgetSelected(SelectionEvent event) {

    final boolean useFixed = panel.fixedPercentageCheckbox.getSelection();
    stackLayout.topControl =
                           useFixed ? fixedPercentageGroup
                               : randomPercentageRangeGroup;
    // The chosen row is made visible and the host is laid out again, so the swap appears at once.
    stackLayout.topControl.setVisible(true);
    stackHost.layout();
    // This is the only place in the shown code that writes the panel's mirror flag after it is
    // initialised.
    panel.useFixedPercentage = useFixed;
  }
}
