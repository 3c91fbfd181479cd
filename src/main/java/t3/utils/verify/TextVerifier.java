package t3.utils.verify;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Verify listener for a Text that lets an edit through only if the text it would produce is valid.
 */
public abstract class TextVerifier implements VerifyListener {

    public abstract boolean isValid(String text);

    @Override
    public void verifyText(VerifyEvent e) {
        String text = ((Text) e.widget).getText();
        e.doit = isValid(text.substring(0, e.start) + e.text + text.substring(e.end));
    }
}
