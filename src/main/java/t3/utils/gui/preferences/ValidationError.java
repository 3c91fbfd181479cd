/*
 * Immutable result a page's validate returns on failure, carrying a heading, a message and an
 * action that moves focus to the faulty input.
 */
package t3.utils.gui.preferences;

public class ValidationError {
    public final String title;
    public final String description;
    public final Runnable focusAction;

    public ValidationError(String title, String description, Runnable focusAction) {
        this.title = title;
        this.description = description;
        this.focusAction = focusAction;
    }
}
