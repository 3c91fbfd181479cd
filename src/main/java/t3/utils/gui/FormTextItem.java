/*
 * A bullet item made of a wrapping Link whose anchors, when clicked, pass the event text to the
 * platform's program launcher.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * A bullet of wrapping text whose &lt;a href&gt; links open in the browser.
 */
public class FormTextItem implements BulletItem {

    private final String text;

    public FormTextItem(String text) {
        this.text = text;
    }

    @Override
    public void create(Composite parent, GridData layoutData) {
        // SWT.WRAP, together with the width hint the list supplies, lets long text wrap.
        Link link = new Link(parent, SWT.WRAP);
        link.setText(text);
        link.setLayoutData(layoutData);
        link.addListener(SWT.Selection, e -> Program.launch(e.text));
    }
}
