/*
 * Collects the constructor arguments for TutorialTab. Parent, type and title are fixed up front,
 * while subtitle, video, steps and origin are optional and can be set in any order. build then
 * hands the builder itself to the tab constructor.
 */
package t3.utils.tutorial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class TutorialTabBuilder {

    final Composite parent;
    final TutorialType tutorialType;
    final String title;

    String subtitle;
    String videoUrl;
    /**
     * Defaults to an empty list, so a tab built without steps sends an empty array to the page.
     */
    List<TutorialStep> steps = new ArrayList<>();
    String origin;

    TutorialTabBuilder(Composite parent, TutorialType tutorialType, String title) {
        this.parent = parent;
        this.tutorialType = tutorialType;
        this.title = title;
    }

    public TutorialTabBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public TutorialTabBuilder setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    public TutorialTabBuilder setSteps(TutorialStep... steps) {
        // Replaces any earlier steps rather than appending, storing an unmodifiable list.
        this.steps = Arrays.stream(steps).toList();
        return this;
    }

    public TutorialTabBuilder setOrigin(String origin) {
        this.origin = origin;
        return this;
    }

    public TutorialTab build() {
        return new TutorialTab(this);
    }
}
