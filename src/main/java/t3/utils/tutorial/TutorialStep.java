/*
 * Immutable pair of a step heading and its body text, created through TutorialTab.step and turned
 * into a script object by TutorialTab.appendSteps.
 */
package t3.utils.tutorial;

public class TutorialStep {

    private final String title;
    private final String description;

    TutorialStep(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
