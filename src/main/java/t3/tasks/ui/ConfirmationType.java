package t3.tasks.ui;

/**
 * What a job check is made for.
 */
public enum ConfirmationType {
    JOB_EXECUTION
}
