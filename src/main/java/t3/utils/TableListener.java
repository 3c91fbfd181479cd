package t3.utils;

/**
 * Told when an observed model (a row, a unit or a job) has changed.
 */
public interface TableListener {

    void onChange(Object source);
}
