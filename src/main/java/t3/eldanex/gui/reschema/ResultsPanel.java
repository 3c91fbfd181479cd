package t3.eldanex.gui.reschema;

import java.util.UUID;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.AppWindow;

/**
 * Labels the source column of the unit table: connection > database > collection.
 */
class ResultsPanel extends LabelProvider implements IStyledLabelProvider
{
	final ReschemaTab tab;

	ResultsPanel(ReschemaTab tab)
	{
		this.tab = tab;
	}

	@Override
	public StyledString getStyledText(Object element)
	{
		var source = ((ResetCategoryListener) element).getDefinition().getSource();
		return describe(source.getId(), source.getDatabase(), source.getCollection());
	}

	/** The connection name, or a greyed "missing connection" when it is no longer saved. */
	static StyledString describe(UUID connectionId, String database, String collection)
	{
		var config = connectionId == null ? null : AppWindow.getInstance().getController().getConnections().get(connectionId);
		var text = config == null ? new StyledString("<missing connection>", StyledString.QUALIFIER_STYLER) : new StyledString(config.getName());
		return text.append(" > " + database + (collection == null || collection.isBlank() ? "" : " > " + collection));
	}
}
