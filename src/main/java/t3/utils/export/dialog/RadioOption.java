/*
 * Builds one radio choice: a radio button titled from the option data, and under it a holder with
 * a wrapping description, an optional link and any widgets the data's extra action adds. The
 * finished option registers itself with its group, which adds a listener through addListener. The
 * button's selection listener and the description's mouse listener are both given this option.
 */
package t3.utils.export.dialog;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;

public class RadioOption {

    private Composite container;
    private Button radioButton;
    private Label descriptionLabel;
    private Link linkWidget;

    /**
     * Consumers added by addListener; the group puts its selection handler here.
     */
    List listeners = new ArrayList();

    public RadioOption(RadioOptionGroup parent, RadioOptionData data) {
        buildUi(parent, data);
    }

    private void buildUi(RadioOptionGroup parent, RadioOptionData data) {
        container = new Composite(parent, SWT.NONE);
        container.setLayout(LayoutBuilder.create().margins(0, 0).spacing(SWT.DEFAULT, 0).build());
        container.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        radioButton = new Button(container, SWT.RADIO);
        radioButton.setFont(FontUtils.getFont(FontKey.RADIO_BUTTON_MAIN_FONT, Display.getDefault()));
        radioButton.setText(data.getTitle());
        radioButton.addSelectionListener(new RadioOptionSelectionListener(this));

        Composite descriptionHolder = new Composite(container, SWT.NONE);
        // All text under the button goes in this holder, so its margins apply to the description,
        // link and extra widgets alike.
        descriptionHolder.setLayout(LayoutBuilder.create().margins(14, 0, 0, 0).build());
        descriptionHolder.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        // The wrap style is fixed when the label is created, so every option gets a wrapping
        // description.
        descriptionLabel = new Label(descriptionHolder, SWT.WRAP);
        descriptionLabel.setFont(FontUtils.getFont(FontKey.RADIO_BUTTON_DESCRIPTION_FONT, Display.getDefault()));
        descriptionLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        descriptionLabel.setText(data.getDescription());
        // Clicks on the description go to a listener that is given this option, not only clicks on
        // the button.
        descriptionLabel.addMouseListener(new RadioOptionMouseListener(this));

        // The link is made only for non-null, non-empty text, so linkWidget can stay null.
        if (!Strings.isNullOrEmpty(data.getLinkText())) {
            linkWidget = new Link(descriptionHolder, SWT.WRAP);
            linkWidget.setFont(FontUtils.getFont(FontKey.RADIO_BUTTON_LINK_FONT, Display.getDefault()));
            linkWidget.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
            linkWidget.setText(data.getLinkText());
            WidgetUtils.openLinksInBrowser(linkWidget);
        }

        if (data.getExtraAction() != null) {
            // The extra action gets the description holder, so whatever it creates sits under the
            // description and link.
            data.getExtraAction().accept(descriptionHolder);
        }

        // Registering comes last so that, when the group's handler walks all options, each one's
        // button already exists.
        parent.addOption(this);
    }

    public void setEnabled(boolean enabled) {
        // The link, if any, keeps its enabled state.
        radioButton.setEnabled(enabled);
        descriptionLabel.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return radioButton.isEnabled();
    }

    public void setChecked(boolean checked) {
        radioButton.setSelection(checked);
    }

    public void focus() {
        radioButton.setFocus();
    }

    public void addListener(Consumer listener) {
        listeners.add(listener);
    }

    public void setVisible(boolean visible) {
        container.setVisible(visible);
    }

    public GridData getGridData() {
        // The cast holds only if the builder made GridData; anything else throws
        // ClassCastException.
        return (GridData) container.getLayoutData();
    }

}
