/*
 * Property bag of a DatabaseInfoBar's saved values, version 1 and typed "DatabaseInfoBar";
 * createComponent rebuilds a bar from it through the package-private constructor.
 */
package app.eldanex.gui;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class DatabaseInfoBarState extends PropertyBag {

	public DatabaseInfoBarState(Map state) {
		super(state);
	}
	
	public DatabaseInfoBarState() {
		super();
	}
	
	@Override
	public int getVersion() { return 1; } 
	
	@Override
	public String getType() { return "DatabaseInfoBar"; }
	
	public DatabaseInfoBar createSelf(ParamMap params) {
		return new DatabaseInfoBar(this,params);
	}

	@Override
	public CopyOperation createComponent(ParamMap params) { return createSelf(params); }
	

}
