package t3.schedule.ui;

/**
 * A job tab that asks about unsaved changes before it closes.
 */
public interface FullAnalysisOptionsListener {

    boolean canClose();

    boolean tryClose(boolean force);
}
