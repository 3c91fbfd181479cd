package t3.utils.export.gui.wizard;

import java.util.ArrayList;
import java.util.List;

import app.utils.connman.Connection3;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.dialog.ExportOptions;
import t3.utils.export.dialog.ExportSourceType2;
import t3.utils.export.source.ScriptSourceFactory;
import t3.utils.export.target.TargetCollectionDescriptor;
import t3.utils.opentree.ConnectionNode;

/**
 * What the pages of the export wizard choose: source kind, sources, format and target.
 */
public class ExportModel {

    public List<ScriptSourceFactory> selectedSources = new ArrayList<>();
    public ExportSourceType2 selectedSourceType = ExportSourceType2.CONNECTION_TREE_ITEM;
    public ExportFormat selectedFormat;
    public ConnectionNode selectedNode;
    public boolean singleSource;
    public boolean sourceSelected;
    public TargetCollectionDescriptor targetCollection;
    public Object targetExpandedPaths;
    public Object targetSelectedPaths;
    /** The sources a collection tab offers; null for the other wizards. */
    public ExportOptions sourceOptions;
    /** The connection the tree pages start at. */
    public Connection3 connectionManager;
}
