/*
 * Saved-state record for the web welcome tab, holding only its type name and version 1. Restoring
 * runs createComponent, then createTab, then the tab's package-private restoring constructor,
 * which takes its parent from the params.
 */
package t3.eldanex.gui.locked;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class WelcomeTabWebDescriptor extends PropertyBag {
    public WelcomeTabWebDescriptor() {
    }

    public WelcomeTabWebDescriptor( final Map properties ) {
        super( properties );
    }

    public WelcomeTabWeb createTab( ParamMap constructionParams ) {
        return new WelcomeTabWeb( this, constructionParams );
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "WelcomeTabWeb";
    }
    
    /* override */
    @Override
    public CopyOperation createComponent( ParamMap constructionParams ) {
        return createTab( constructionParams );
    }
}
