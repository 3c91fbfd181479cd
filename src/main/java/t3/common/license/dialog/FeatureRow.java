/*
 * Builds one feature entry for an edition section: a composite holding a centred icon label and a
 * caption label. It reads the icon and text from the item it is given and keeps no reference to
 * that item.
 */
package t3.common.license.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;

class FeatureRow extends Composite {

  public FeatureRow(Composite parent, ResetCategoryListener item) {
    super(parent, SWT.NONE);
    setLayout(LayoutBuilder.create()
        .build());

    Label icon = new Label(this, SWT.NONE);
    icon.setImage(item.getIcon());
    icon.setLayoutData(LayoutDataBuilder.create()
        .align(SWT.CENTER, SWT.FILL)
        .build());

    Label txt = new Label(this, SWT.NONE);
    txt.setText(item.getText());
    // The caption uses the dialog's description font, looked up from the current display.
    txt.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_DESCRIPTION_FONT,
        WidgetUtils.getDisplay()));
  }

}
