package t3.utils.export.f.sqlimport;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.AppInfo;
import t3.utils.Feature;

/**
 * The tool item that opens the SQL import's masking editor; its tooltip tells when masking needs
 * another license.
 */
class MaskingToolItem extends ToolItem {

    MaskingToolItem(SqlImportTab tab, ToolBar toolBar, int style, Composite area) {
        super(toolBar, style);
        setToolTipText(AppInfo.hasFeature(Feature.DATA_MASKING) ? "Mask fields of the imported documents"
                : "Data masking is not part of your license");
        area.layout();
    }

    @Override
    protected void checkSubclass() {
    }
}
