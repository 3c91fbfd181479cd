package t3.utils.opentree;

import t3.utils.opentree.folders.FunctionsFolder;

/**
 * A stored function of a database.
 */
public class FunctionItem extends NamedItem {

    public FunctionItem(String name, FunctionsFolder parent) {
        super(name, parent);
        parent.register(this);
    }
}
