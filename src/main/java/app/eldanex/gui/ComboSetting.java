package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * One row of the collation options: a label and a combo of named values. Choosing a value puts it
 * in the collation document under its field; a value of "" removes the field.
 */
class ComboSetting
{
	final Combo combo;
	final String settingKey;
	private final Label label;
	private final List<Object> values;

	ComboSetting(CollationOptionsComposite owner, Composite parent, String text, String field, Map options, String settingKey)
	{
		this.settingKey = settingKey;
		this.values = new ArrayList<>(options.values());
		label = new Label(parent, SWT.NONE);
		label.setText(text);
		combo = new Combo(parent, SWT.READ_ONLY);
		for (Object name : options.keySet())
		{
			combo.add(String.valueOf(name));
		}
		combo.select(0);
		combo.addListener(SWT.Selection, e -> {
			Object value = values.get(combo.getSelectionIndex());
			if ("".equals(value))
			{
				owner.collationDocument.remove(field);
			}
			else
			{
				owner.collationDocument.put(field, value);
			}
			owner.markUserChanged();
			owner.notifyChangeListeners();
		});
		combo.addListener(SWT.FocusIn, e -> owner.runOverallFocusCallback());
		owner.refreshCallbacks.add((Runnable) () -> showValue(owner.collationDocument.get(field)));
	}

	/** Selects the value, or the first entry (not set) when it is not among the values. */
	void showValue(Object value)
	{
		combo.select(Math.max(0, values.indexOf(value == null ? "" : value)));
	}

	void setEnabled(boolean enabled)
	{
		label.setEnabled(enabled);
		combo.setEnabled(enabled);
	}

	int getSelectionIndex()
	{
		return combo.getSelectionIndex();
	}
}
