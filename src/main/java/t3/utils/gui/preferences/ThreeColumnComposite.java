/*
 * Composite that grabs space in both directions and lays out its children in three columns of
 * unequal width, with margins and spacing of 10.
 */
package t3.utils.gui.preferences;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import org.eclipse.swt.widgets.Composite;

public class ThreeColumnComposite
  extends Composite
{
  public ThreeColumnComposite(Composite control, int style)
  {
    super(control, style);
    
    setLayoutData(LayoutDataBuilder.create()
      .grab(true, true)
      .build());
    
    setLayout(LayoutBuilder.create()
      .columns(3)
      .equalWidth(false)
      .margins(10, 10)
      .spacing(10, 10)
      .build());
  }
}
