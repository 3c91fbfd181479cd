/*
 * Lays out one grid row: an image, a column with a bold wrapping title followed by whatever the
 * caller's consumer adds, and, for a closable panel, a close button. The panel fills the parent's
 * width at the top. Closing disposes the panel and lays out its former parent again.
 */
package t3.utils.gui;

import java.util.function.Consumer;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;

/**
 * A panel with a large image beside a bold title and content filled in by the caller; a
 * closable panel has a button that removes it.
 */
public class TutorialPanel extends Composite {

    public TutorialPanel(Composite parent, Image image, String title, boolean closable, Consumer<Composite> content) {
        super(parent, SWT.NONE);
        // The column count matches the children: image and text, plus the close button when
        // closable.
        setLayout(new GridLayout(closable ? 3 : 2, false));
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label imageLabel = new Label(this, SWT.NONE);
        imageLabel.setImage(image);
        imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        Composite text = new Composite(this, SWT.NONE);
        text.setLayout(new GridLayout(1, false));
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Label titleLabel = new Label(text, SWT.WRAP);
        titleLabel.setText(title);
        // The bold font comes from the shared JFace registry, so the panel does not dispose it.
        titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        // The consumer gets the single-column text composite, so its controls stack below the
        // title.
        content.accept(text);

        if (closable) {
            Button close = new Button(this, SWT.PUSH | SWT.FLAT);
            close.setText("\u2715");
            close.setToolTipText("Close");
            close.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
            close.addListener(SWT.Selection, e -> {
                // The parent is taken before dispose because it cannot be asked for once the panel
                // is disposed. A deep layout lets the siblings move into the freed space.
                Composite owner = getParent();
                dispose();
                owner.layout(true, true);
            });
        }
    }
}
