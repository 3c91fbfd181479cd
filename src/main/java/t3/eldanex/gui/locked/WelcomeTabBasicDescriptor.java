/*
 * Saved-state record for the basic welcome tab, holding only its type name and version 1.
 * Restoring runs createComponent, then createTab, then the tab's package-private restoring
 * constructor, which takes its parent from the params.
 */
package t3.eldanex.gui.locked;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class WelcomeTabBasicDescriptor extends PropertyBag {
    public WelcomeTabBasicDescriptor() {
    }

    public WelcomeTabBasicDescriptor( final Map properties ) {
        super( properties );
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "WelcomeTabBasic";
    }

    public WelcomeTabBasic createTab( ParamMap constructionParams ) {
        return new WelcomeTabBasic( this, constructionParams );
    }

    /* override */
    @Override
    public CopyOperation createComponent( ParamMap constructionParams )
    {
        return createTab( constructionParams );
    }
}
