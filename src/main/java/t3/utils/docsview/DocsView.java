package t3.utils.docsview;

import app.utils.connman.Connection3;

/**
 * A view of documents bound to the connection they were read from.
 */
public interface DocsView {

    Connection3 getConnection();

    void setConnection(Connection3 connection);
}
