package t3.utils.docking;

/**
 * Docking details a tab is opened with.
 */
public interface TabContext {
}
