package t3.schedule.gui;

/**
 * What a job check is made for.
 */
public enum TaskOperation {
    JOB_EXECUTION
}
