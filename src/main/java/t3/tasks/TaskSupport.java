package t3.tasks;

import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.swt.widgets.Shell;

import app.schedule.ColumnScanner;
import app.utils.connman.Connection3;
import t3.common.license.notice.LicenseNotices;
import t3.utils.sqlexport.model.SqlIdentifier;

/**
 * What the data masking tab needs around its runs: the licence notice before a run, and the
 * fields sampled from a unit's collection.
 */
public final class TaskSupport {

    private TaskSupport() {
    }

    public static boolean shouldShowNotice() {
        return LicenseNotices.isRowLimited();
    }

    /** The notice of the licence's document limit for masked runs, once a session. */
    public static void showNotice(Shell shell) {
        LicenseNotices.showNotice(shell, "Data masking is limited to 1,000 documents per collection",
                edition -> "With your " + edition + ", masked runs write at most 1,000 documents per collection.", "data_masking_1000_documents_limit");
    }

    /** Samples the collection's fields in the background; the callback gets the schema and the documents. */
    public static void loadCollection(Object host, Connection3 connection, String database, String collection, BiConsumer<SqlIdentifier, List> callback) {
        ColumnScanner.scan(host, connection, database, collection, callback);
    }
}
