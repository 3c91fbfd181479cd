package t3.utils.gui.wizard;

/**
 * Raised when a wizard page cannot check or apply its input.
 */
public class WizardException extends Exception {

    private static final long serialVersionUID = 1L;

    public WizardException(String message) {
        super(message);
    }
}
