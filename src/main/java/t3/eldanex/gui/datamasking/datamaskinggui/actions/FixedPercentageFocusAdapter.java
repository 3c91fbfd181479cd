/*
 * When the fixed percentage field of an AddPercentagePanel loses focus while blank, writes the
 * default fixed percentage back into it.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;

class FixedPercentageFocusAdapter
    extends FocusAdapter {

  final AddPercentagePanel panel;

  FixedPercentageFocusAdapter(AddPercentagePanel panel) {
    this.panel = panel;
  }

  @Override
  public void focusLost(FocusEvent event) {

    // Blank covers empty and whitespace-only text, so "   " is replaced; any other text is kept
    // and left to the panel's getter to parse.
    if (StringUtils.isBlank(panel.fixedPercentageText.getText())) {

      panel.fixedPercentageText.setText(Integer
          .toString(PercentageDefaults.DEFAULT_FIXED_PERCENTAGE));

    }
  }
}
