/*
 * Saved state of a data masking tab, kept as a map. It reports format version 1 and type
 * "DataMaskingTab", belongs to the DATA_MASKING feature, and rebuilds the tab by handing itself
 * and the params to DataMaskingTab.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

import t3.utils.Feature;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.StateMap;

/**
 * Saved form of a data masking tab; it builds the tab back.
 */
public class TabState extends StateMap {

    public TabState() {
    }

    public TabState(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "DataMaskingTab";
    }

    @Override
    public Feature getAppFeature() {
        return Feature.DATA_MASKING;
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return new DataMaskingTab(this, params);
    }
}
