/*
 * Collects the settings for one radio option through chained calls and hands back the
 * RadioOptionData it filled.
 */
package t3.utils.export.dialog;

import java.util.function.Consumer;

public class RadioOptionBuilder {

    private RadioOptionData data;

    public RadioOptionBuilder(String title, String description) {
        data = new RadioOptionData(title, description);
    }

    public static RadioOptionBuilder create(String title, String description) {
        return new RadioOptionBuilder(title, description);
    }

    public RadioOptionBuilder withSelected(boolean selected) {
        data.setSelected(selected);
        return this;
    }

    public RadioOptionBuilder withLinkText(String linkText) {
        data.setLinkText(linkText);
        return this;
    }

    public RadioOptionBuilder withExtraAction(Consumer extraAction) {
        data.setExtraAction(extraAction);
        return this;
    }

    /**
     * Returns the same instance each time, so later with-calls on this builder still change data
     * that was already built.
     */
    public RadioOptionData build() {
        return data;
    }

}
