package t3.tasks.panel;

/**
 * What a job check is made for.
 */
public enum GatedAction {
    JOB_EXECUTION
}
