/*
 * Preference page for choosing the UUID encoding applied to legacy (0x03) UUID values.
 * createControl fills a combo with every UuidEncoding, preselects the current setting and adds an
 * info icon and a help link. Each enum is stored on the combo under its item index as a string
 * key. validate reads the enum back through the selected index and writes it to the application
 * settings, returning null in every path.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.pmw.tinylog.Logger;

import t3.utils.AppInfo;
import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.settings.AppSettings;
import t3.utils.settings.UuidEncoding;

class UuidEncodingPanel implements PreferencePage {
	
	private Combo encodingCombo;
	
	@Override
	public Composite createControl(Composite parent) {
		Composite rootPanel = new Composite(parent, SWT.NONE);
		rootPanel.setLayout(LayoutBuilder.create().columns(3).equalWidth(false).spacing(10, 10).margins(10, 10).build());

		
		Label labelLabel = new Label(rootPanel, SWT.NONE);
		labelLabel.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(1, 1).grab(false, false).build());
		labelLabel.setText("Legacy UUID (0x03) Encoding:");
		
		encodingCombo = (Combo) WidgetFactory.COMBO.create(rootPanel);
		encodingCombo.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).build());
		for (UuidEncoding enc: UuidEncoding.values()) {
			// idx is read before add, so it equals the new item's index. For example, the third
			// enum is stored under key "2", which validate later rebuilds from getSelectionIndex.
			int idx = encodingCombo.getItemCount();
			encodingCombo.add(enc.toString());
			encodingCombo.setData(""+idx, enc);
			// Preselects the entry equal to the saved setting, so the page opens showing the
			// current choice.
			if (AppSettings.getInstance().getUuidEncoding().equals(enc))
				encodingCombo.select(idx);
		}
		
		WidgetUtils.createInfoIcon(rootPanel, "" 
				+ "Legacy .NET / C# Encoding:\n"
				+ "The default encoding used by the .NET/C# driver. " + AppInfo.getName() + " will read, store and display the UUID the same way a .NET application would do.\n\n"

				+ "Legacy Java Encoding:\n"
				+ "The default encoding used by the Java driver. " + AppInfo.getName() + " will read, store and display the UUID the same way a Java application would do.\n\n"

				+ "Legacy Python Encoding:\n"
				+ "The default encoding used by the Python driver. " + AppInfo.getName() + " will read, store and display the UUID the same way a Python application would do.\n\n"

				+ "No Encoding / Raw Data:\n"
				+ "No conversion is being performed, the data is read, stored and displayed in the existing byte order."
				, 400);
		
		Link help = new Link(rootPanel, SWT.WRAP);
		help.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.END).span(3, 1).grab(true, true).build());
		// The link target comes from HelpLinks, and clicks go to LaunchLinkListener, which opens
		// it in the default program.
		help.setText("<a href=\"" + HelpLinks.UUID_BEST_PRACTICES + "\">Best Practices for UUID Data in Your MongoDB Database (blog.vendor.example)</a>");
		help.addSelectionListener(new LaunchLinkListener(this));
		
		return rootPanel;
	}

	@Override
	public ValidationError validate() {
		// The key mirrors the one written in createControl. When no enum is stored under it, the
		// problem is logged and the setting is left unchanged.
		UuidEncoding data = (UuidEncoding)encodingCombo.getData(""+encodingCombo.getSelectionIndex());
		if (null != data)
			AppSettings.getInstance().setUuidEncoding(data);
		else
			Logger.error("Unexpected data, no EncodingLUUID cached for {0}", encodingCombo.getItem(encodingCombo.getSelectionIndex()));
		return null;
	}
}
