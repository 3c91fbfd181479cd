/*
 * Pairs each operation with a verb and the component it applies to, and exposes both through
 * getters; for example, CHANGE_MERGE_SOURCE gives type "Change/merge" and applicable component
 * "source".
 */
package app.eldanex.gui;

/**
 * An operation on a source or target component.
 */
public enum ComponentOperation
{
    CHANGE_SOURCE("Change", "source"),

    CHANGE_MERGE_SOURCE("Change/merge", "source"),

    CHANGE_TARGET("Change", "target"),

    SELECT_SOURCE("Select", "source"),

    SELECT_TARGET("Select", "target");

    private String type;
    private String applicableComponent;
    ComponentOperation(String type, String applicableComponent)
    {
        this.type = type;
        this.applicableComponent = applicableComponent;
    }

    public String getType()
    {
        return type;
    }

    public String getApplicableComponent()
    {
        return applicableComponent;
    }
}
