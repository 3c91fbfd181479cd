package t3.schedule.editor;

/**
 * What a job check is made for.
 */
public enum LicenseType {
    JOB_EXECUTION
}
