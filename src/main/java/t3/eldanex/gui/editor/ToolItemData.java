/*
 * Saved-state bag for the terminal, tagged with type "ShellTerminal" and version 1.
 * createComponent rebuilds a ShellTerminal from it through the restoring constructor, using the
 * parent and controller in the param map.
 */
package t3.eldanex.gui.editor;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class ToolItemData extends PropertyBag
{

    public ToolItemData()
    {
    }

    public ToolItemData( Map map )
    {
        super( map );
    }

    @Override
    public int getVersion() { return 1; }

    @Override
    public String getType()
    {
        return "ShellTerminal";
    }

    public ShellTerminal create( ParamMap paramMap )
    {
        return new ShellTerminal( this, paramMap );
    }

    @Override
    public CopyOperation createComponent( ParamMap paramMap ) {
        return create( paramMap );
    }
}
