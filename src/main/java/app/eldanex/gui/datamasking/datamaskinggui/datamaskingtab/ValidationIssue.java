package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * Class representing a validation issue that occurs in {@link DataMaskingJob} objects
 *
 *
 */
public class ValidationIssue {

    /**
     * The title is a short heading, and the description tells the user what to do. Both are fixed
     * at construction.
     */
    private final String title;
    private final String description;

    public ValidationIssue(String title, String description) {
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
