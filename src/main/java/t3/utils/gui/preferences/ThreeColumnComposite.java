package t3.utils.gui.preferences;

import static t3.utils.docking.LayoutBuilder.newLayout;
import static t3.utils.docking.LayoutDataBuilder.newFillData;

import org.eclipse.swt.widgets.Composite;

/**
 * Three unequal-width columns with 10 margins and spacing, grabbing spare space both ways.
 */
public class ThreeColumnComposite
  extends Composite
{
  public ThreeColumnComposite(Composite control, int style)
  {
    super(control, style);
    
    setLayoutData(newFillData()
      .grab(true, true)
      .build());
    
    setLayout(newLayout()
      .columns(3)
      .equalWidth(false)
      .marginSize(10, 10)
      .spacing(10, 10)
      .build());
  }
}
