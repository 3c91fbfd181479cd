package t3.schedule.editor;

/**
 * The export tab as its task header sees it.
 */
public interface TaskHost {

    TaskEditor getTaskEditor();
}
