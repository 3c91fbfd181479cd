/*
 * Root node for resources on this machine, labelled "Local Resources". Its fixed true isLocal ends
 * the parent climb that descendants' default isLocal performs.
 */
package app.resourcetree;

import t3.utils.gui.icons.IconName;

public class LocalResourcesNode extends ConnectionRootNode {

	private static final String LABEL = "Local Resources";

	public LocalResourcesNode() {
		super(LABEL);
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public IconName getImageType() {
		return IconName.LocalFolder;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

}
