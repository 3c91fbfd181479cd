/*
 * State object for a tutorial tab, identified by the type name TutorialTabWeb at version 1.
 * createComponent rebuilds the tab by matching the text of the tab item found under the tabItem
 * key.
 */
package t3.utils.tutorial;

import java.util.Map;

import t3.utils.ao.tabs.DTabItem;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class TutorialTabWebFactory extends PropertyBag {

    public TutorialTabWebFactory() {
        super();
    }

    public TutorialTabWebFactory(Map<String, Object> map) {
        super(map);
    }

    public TutorialTab createTabControl(ParamMap pMap) {
        // Returns null when the tab text matches no tutorial label.
        return TutorialType.getTutorialTabControl((DTabItem) pMap.get("tabItem"));
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "TutorialTabWeb";
    }

    @Override
    public CopyOperation createComponent(ParamMap pMap) {
        return createTabControl(pMap);
    }
}
