package t3.utils.opentree;

import app.utils.connman.ViewDefinition;
import t3.utils.opentree.folders.ViewsFolder;

/**
 * A view in the views folder of a database; owner is its definition.
 */
public class ViewSource extends NamedItem {

    public final ViewDefinition owner;

    public ViewSource(ViewDefinition owner, ViewsFolder parent) {
        super(owner.name, parent);
        this.owner = owner;
        parent.register(this);
    }
}
