/*
 * When the maximum field of an AddPercentagePanel's range loses focus while blank, puts the
 * default maximum back into it.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;

class RandomMaxFocusAdapter
    extends FocusAdapter {

  final AddPercentagePanel panel;

  RandomMaxFocusAdapter(AddPercentagePanel panel) {
    this.panel = panel;

  }

  @Override
  public void focusLost(FocusEvent event) {

    // Whitespace-only text counts as blank; any other text is left for the panel's getter to
    // parse.
    if (StringUtils.isBlank(panel.randomMaxText.getText())) {

      panel.randomMaxText.setText(Integer.toString(PercentageDefaults.DEFAULT_RANDOM_MAX));

    }
  }
}
