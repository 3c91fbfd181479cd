/*
 * A composite with no behaviour of its own, used as the coloured header row of each edition
 * section.
 */
package t3.common.license.dialog;

import org.eclipse.swt.widgets.Composite;

public class SectionComposite extends Composite {

  public SectionComposite(Composite parent, int cssStyle) {
    super(parent, cssStyle);
  }

}
