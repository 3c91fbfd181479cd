package t3.utils.jobs.options;

/**
 * The job options of jobs the user starts: results are opened when done.
 */
public class DefaultJobOptions implements JobOptions {
}
