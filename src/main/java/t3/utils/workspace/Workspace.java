package t3.utils.workspace;

import t3.utils.data.DataSource;

/**
 * The application's workspace, the source that tabs such as Collection History reach connections
 * and their data through; the application controller is it.
 */
public interface Workspace extends DataSource {
}
