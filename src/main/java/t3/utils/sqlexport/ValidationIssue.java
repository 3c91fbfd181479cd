package t3.utils.sqlexport;

/**
 * A problem that keeps a migration job from running: a short title and what to do about it.
 */
public class ValidationIssue {
    public final String title;
    public final String description;

    public ValidationIssue(String title, String description) {
        this.title = title;
        this.description = description;
    }
}
