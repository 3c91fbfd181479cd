package t3.utils.export.jsonimport;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.AppInfo;
import t3.utils.Feature;

/**
 * The tool item that opens the masking editor; its tooltip tells when masking needs another
 * license.
 */
class MaskingToolItem extends ToolItem {

    MaskingToolItem(Object owner, ToolBar toolBar, int style, Composite area) {
        super(toolBar, style);
        setToolTipText(AppInfo.hasFeature(Feature.DATA_MASKING) ? "Mask fields of the imported documents"
                : "Data masking is not part of your license");
        area.layout();
    }

    @Override
    protected void checkSubclass() {
    }
}
