/*
 * Plain holder for what a RadioOption shows: title and description fixed at construction, plus a
 * selected flag, link text and an extra action that can be set afterwards.
 */
package t3.utils.export.dialog;

import java.util.function.Consumer;

public class RadioOptionData {

    private String title;
    private String description;
    private boolean selected = false;
    private String linkText;
    /**
     * Called with the description's holder composite when the option is built; null means nothing
     * extra is added.
     */
    private Consumer extraAction;

    public RadioOptionData(String t, String d) {
        title = t;
        description = d;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getLinkText() {
        return linkText;
    }

    public Consumer getExtraAction() {
        return extraAction;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public void setExtraAction(Consumer extraAction) {
        this.extraAction = extraAction;
    }

}
