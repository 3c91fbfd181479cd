package t3.utils;

import app.utils.connman.Connection3;

/**
 * Told when a database or collection of a connection was changed or renamed; newName is null when
 * the object itself changed.
 */
public interface ConnectionEventListener {

    void onObjectChanged(Connection3 connection, String objectName, String newName);
}
