/*
 * Property bag that holds a saved AnalysisTab's state and turns it back into a tab. It reports
 * type "AnalysisTab" and version 1 and is tied to the schema explorer feature. createComponent
 * delegates to createTab, which passes this bag and the params to AnalysisTab's state-restoring
 * constructor.
 */
package app.solrinia.analysis;

import java.util.Map;

import t3.utils.Feature;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class AnalysisTabFactory extends PropertyBag {
    public AnalysisTabFactory() {
    }

    public AnalysisTabFactory(Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "AnalysisTab";
    }

    @Override
    public Feature getAppFeature() {
        return Feature.SCHEMA_EXPLORER;
    }

    public AnalysisTab createTab(ParamMap params) {
        return new AnalysisTab(this, params);
    }

    @Override
    public CopyOperation createComponent(ParamMap params) {
        return this.createTab(params);
    }
}
