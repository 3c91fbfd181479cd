package t3.schedule.ui;

/**
 * What a job check is made for.
 */
public enum Privilege {
    JOB_EXECUTION
}
