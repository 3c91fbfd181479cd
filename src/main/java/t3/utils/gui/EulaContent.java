/*
 * Keeps one shared instance whose text is read from the class path on first display and reused
 * afterwards. Each call to createContent adds a new bordered, wrapping, read-only text area that
 * fills its grid cell from a 500 by 300 pixel size hint.
 */
package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

/**
 * The end-user licence agreement, read once from the class path resource "eula.txt" and shown
 * in a scrolling read-only text.
 */
public final class EulaContent {

    private static final EulaContent INSTANCE = new EulaContent();
    private String text;

    private EulaContent() {
    }

    public static EulaContent getInstance() {
        return INSTANCE;
    }

    public void createContent(Composite parent) {
        StyledText area = new StyledText(parent, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 500;
        data.heightHint = 300;
        area.setLayoutData(data);
        area.setMargins(8, 8, 8, 8);
        area.setText(getText());
    }

    /**
     * Synchronized so that two threads cannot load the resource at once. A missing resource (a
     * null stream) or a read error leaves text null, so the fixed notice is returned and loading
     * is tried again on the next call.
     */
    private synchronized String getText() {
        if (text == null) {
            try (InputStream in = EulaContent.class.getResourceAsStream("/eula.txt")) {
                text = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Logger.error(e, "Cannot read the license agreement");
            }
            if (text == null) {
                Logger.warn("The license agreement resource eula.txt is missing");
                return "The license agreement text is not available.";
            }
        }
        return text;
    }
}
