/*
 * Persistable state bag for the index hint panel that reports type "IndexHintComposite" at version
 * 3. When a component is requested it builds an IndexHintComposite view from itself and the given
 * parameters.
 */
package app.eldanex.gui;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class IndexHintComposite2 extends PropertyBag {
  
  public IndexHintComposite2() {};
	
  public IndexHintComposite2(Map state) {
    super(state);
  }

  @Override
  public int getVersion() {
   return 3;
  }

  @Override
  public String getType() {
    return "IndexHintComposite";
  }

  public IndexHintComposite createView(ParamMap parms)
  {
    return new IndexHintComposite(this, parms);
  }

  @Override
  public CopyOperation createComponent(ParamMap parms) {
    return createView(parms);
  }
}
