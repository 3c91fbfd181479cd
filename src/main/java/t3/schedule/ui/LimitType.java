package t3.schedule.ui;

/**
 * What a job check is made for.
 */
public enum LimitType {
    JOB_EXECUTION
}
