package app.utils.connman;

import org.eclipse.swt.widgets.Shell;

/**
 * An action the connection manager runs instead of connecting for the connections it matches.
 */
public interface ConnectionAction {

    boolean matches(ConnectionItem connection);

    String getTooltip(ConnectionItem connection);

    /**
     * Runs in place of the connect
     */
    void perform(Shell shell, ConnectionItem connection);

    default boolean isEnabledFor(ConnectionItem connection) {
        return matches(connection);
    }

    String describe(ConnectionItem connection);
}
