/*
 * Supplies the shared header band for setup pages: createHeader adds a themed composite holding a
 * title label and a description label at the top of the given parent. Each page calls it once from
 * its own control-building code, before adding its main area below it.
 */
package t3.eldanex.gui.setup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;

class HeaderPage {
  /**
   * Returns the outer header composite so a caller can lay it out further; the pages here ignore
   * the result.
   */
  protected Control createHeader(Composite parent, String title, String description) {
    final Composite headerArea = new Composite(parent, SWT.NONE);
    headerArea.setLayout(
            LayoutBuilder.fillDefaults()
                    .margins(0, 0)
                    .margins(0, 0, 0, 9)
                    .spacing(0, 0)
                    .build()
    );
    // Grabs horizontal space only, so the header keeps its natural height while the page's main
    // area takes the remaining vertical space.
    headerArea.setLayoutData(
            LayoutDataBuilder.create()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, false)
                    .build()
    );

    // The inner composite carries the padding and row spacing around the two labels, separate from
    // the outer composite's own margins.
    final Composite innerHeaderArea = new Composite(headerArea, SWT.NONE);
    innerHeaderArea.setLayout(
            LayoutBuilder.fillDefaults()
                    .columns(1)
                    .margins(14, 14, 16, 15)
                    .spacing(0, 3)
                    .build()
    );
    innerHeaderArea.setLayoutData(
            LayoutDataBuilder.create()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, false)
                    .build()
    );

    // Header title
    final Label headerText = new Label(innerHeaderArea, SWT.LEFT);
    headerText.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
    headerText.setText(title);
    headerText.setLayoutData(
            LayoutDataBuilder.create()
                    .grab(true, false)
                    .build()
    );

    // The pages here pass an empty description, so this label shows no text.
    final CLabel descriptionText = new CLabel(innerHeaderArea, SWT.NONE);
    descriptionText.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_DESCRIPTION_FONT, Display.getDefault()));
    descriptionText.setText(description);
    descriptionText.setLayoutData(
            LayoutDataBuilder.create()
                    .grab(true, false)
                    .build()
    );

    // Applied last, once both labels exist inside headerArea.
    WidgetUtils.applyTheme(headerArea);

    return headerArea;
  }
}
