/*
 * Copy choices for a shared resource. Each constant carries two labels: one shown in the
 * connection column of the share tree and one shown in its task column.
 */
package app.sharing.access;

public enum CopyMode {
    COPY("Copy credentials", "Automatically map connection"),
    DONT_COPY("Don't copy credentials", "Don't map connection"),
    /**
     * ShareTreeComposite.resolveCopyState returns UNAVAILABLE for a null node.
     */
    UNAVAILABLE("not available", "not available");

    private CopyMode(String connectionDisplayString, String taskDisplayString) {
        this.connectionDisplayString = connectionDisplayString;
        this.taskDisplayString = taskDisplayString;
    }

    private final String connectionDisplayString;

    private final String taskDisplayString;

    public String getConnectionDisplayString() {
        return this.connectionDisplayString;
    }

    public String getTaskDisplayString() { return this.taskDisplayString; }

}
