/*
 * Names the two ends of an export, each with a lowercase description.
 */
package t3.utils.export.incremental;

public enum ExportEndpoint
{
    SOURCE ("source"), TARGET ("target");

    private final String description;

    ExportEndpoint(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
