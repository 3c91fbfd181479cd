package t3.utils.tasks;

/** How a ProgressTask shows its progress. */
public enum TaskOption {
    /** The title ends with "done/total". */
    PROGRESS_IN_TITLE,
    /** The task has no measurable progress. */
    INDETERMINATE_PROGRESS,
    /** When the task ends, its final progress is added as the last line of its log. */
    ADD_PROGRESS_AT_END,
    /** Progress is the number of finished child tasks out of all child tasks. */
    PROGRESS_AS_NUM_OF_FINISHED_CHILDREN
}
