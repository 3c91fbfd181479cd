package t3.utils.verifiers;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only digits be typed or pasted into a text field.
 */
public class NumericVerifyListener implements VerifyListener {

    @Override
    public void verifyText(VerifyEvent e) {
        e.doit = e.text.chars().allMatch(Character::isDigit);
    }
}
