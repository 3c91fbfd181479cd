package app.eldanex.gui;

import java.util.Optional;
import java.util.function.Supplier;

import org.bson.BsonValue;
import org.eclipse.swt.widgets.Composite;

import t3.utils.state.CopyOperation;
import t3.utils.state.PropertyBag;

/**
 * The index hint options of the aggregation editor, kept by an IndexHintComposite. Its state is
 * the IndexHintComposite's, which that composite reads back when it is built during a restore.
 */
public final class IndexHintOptionsComposite implements CopyOperation
{
	private final IndexHintComposite hint;

	private IndexHintOptionsComposite(IndexHintComposite hint)
	{
		this.hint = hint;
	}

	public static IndexHintOptionsComposite create(Composite parent, int style, Supplier names, Runnable queryCodeUpdater)
	{
		return new IndexHintOptionsComposite(IndexHintComposite.create(parent, style, names, queryCodeUpdater));
	}

	public void addChangeListener(Runnable listener)
	{
		hint.addChangeListener(listener);
	}

	public void setIndexNameSupplier(Supplier names)
	{
		hint.setIndexNamesSupplier(names);
	}

	public void refreshIndexNames()
	{
		hint.refreshIndexNames();
	}

	public void setHint(BsonValue value) throws EldaNexException
	{
		hint.setHint(value);
	}

	public Optional getHintValue()
	{
		return hint.getHintValue();
	}

	public String getErrorMessage()
	{
		return hint.getErrorMessage();
	}

	public int[] computeControlWidths()
	{
		return hint.computeControlWidths();
	}

	public void alignControls(int[] widths)
	{
		hint.alignControls(widths);
	}

	@Override
	public PropertyBag getState()
	{
		return hint.getState();
	}
}
