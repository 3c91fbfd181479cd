package t3.utils.explain;

/**
 * How much the server tells when it explains a query.
 */
public enum ExplainMode {
    QUERY_PLANNER("queryPlanner"),
    EXECUTION_STATS("executionStats"),
    ALL_PLANS_EXECUTION("allPlansExecution");

    private final String verbosity;

    ExplainMode(String verbosity) {
        this.verbosity = verbosity;
    }

    /** The verbosity of the explain command. */
    public String getVerbosity() {
        return verbosity;
    }
}
