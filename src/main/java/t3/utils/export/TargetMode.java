package t3.utils.export;

/**
 * What a copy does with a target of the same name: add to it, copy under a new name, or replace
 * it.
 */
public enum TargetMode {
    APPEND("Append to the existing one"), CREATE_NEW_TARGET("Copy under a new name"), REPLACE_TARGET("Replace the existing one");

    private final String description;

    TargetMode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
