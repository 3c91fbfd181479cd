package t3.schedule.support;

/**
 * What a job check is made for.
 */
public enum JobAction {
    JOB_EXECUTION, JOB_SCHEDULING
}
