/*
 * Shows every target of a unit as connection > database > collection, joined by commas, with blank
 * names replaced by the source's names through databaseFor and collectionFor.
 */
package t3.eldanex.gui.reschema;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;

/**
 * Labels the target column of the unit table; a blank database or collection is the source's.
 */
class TargetStyledLabelProvider extends LabelProvider implements IStyledLabelProvider
{
	final ReschemaTab tab;

	TargetStyledLabelProvider(ReschemaTab tab)
	{
		this.tab = tab;
	}

	@Override
	public StyledString getStyledText(Object element)
	{
		var definition = ((ResetCategoryListener) element).getDefinition();
		var text = new StyledString();
		for (var target : definition.getTargets())
		{
			// Adds the separator only between entries, never before the first one.
			if (text.length() > 0)
				text.append(", ");
			text.append(ResultsPanel.describe(target.getId(), target.databaseFor(definition.getSource()), target.collectionFor(definition.getSource())));
		}
		// An empty result means the unit has no targets, which is shown greyed as No target.
		return text.length() == 0 ? new StyledString("No target", StyledString.QUALIFIER_STYLER) : text;
	}
}
