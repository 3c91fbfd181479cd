package t3.eldanex.gui.sqltab;

import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection3;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.Feature;
import t3.utils.docsview.AnalysisService;
import t3.utils.docsview.DocsViewKind;
import t3.utils.docsview.DocsViewPanel;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ViewMode;

/**
 * The Result tab of the SQL tab for find queries, in the view mode of the settings.
 */
class SqlDocsPanel extends DocsViewPanel {

    SqlDocsPanel(SqlTabPanel panel, Composite parent, DocsViewKind kind, AppController controller, Connection3 connection,
            ViewMode mode, Feature feature) {
        super(parent, AnalysisService.DEFAULT, controller, AppSettings.getInstance(), AppSettings.getInstance().getPageSize());
        setConnection(connection);
    }
}
