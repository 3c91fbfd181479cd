package t3.eldanex.gui.buckets;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.gridfs.GridFsPanel;
import t3.utils.ao.tabs.DTabItem;

/**
 * The tab of a GridFS bucket.
 */
public class BucketTab extends GridFsPanel {

    private BucketTab(Composite parent, Connection3 connection) {
        super(parent, connection);
    }

    /** The tab content, set on the given tab, for the bucket of the database. */
    public static BucketTab create(Composite parent, AppWindow appWindow, Connection3 connection, String databaseName, String bucketName,
            DTabItem tab) {
        BucketTab content = new BucketTab(parent, connection);
        content.setDatabaseName(databaseName);
        content.setBucketName(bucketName);
        tab.setText("GridFS: " + databaseName + "." + bucketName);
        tab.setControl(content);
        return content;
    }
}
