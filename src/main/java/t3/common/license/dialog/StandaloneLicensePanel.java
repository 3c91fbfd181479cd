/*
 * Builds a two-column panel with a bold header across both columns, five rows of a label and a
 * read-only text field, and a delete button. Callers fill it through setLicense and
 * setRegistration, which only change the text of those rows. They hook deletion through
 * setOnDelete; the button reads the Runnable when it is clicked, so it can be set or replaced
 * after construction.
 */
package t3.common.license.dialog;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.common.license.standalone.StandaloneLicense;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.theming.Theme;

/**
 * Detail panel of an imported standalone licence key: edition, validity and registration, with a
 * button that deletes the key.
 */
class StandaloneLicensePanel extends Composite {

    /**
     * FULL style includes the weekday. The locale is fixed to English so day and month names don't
     * follow the system locale.
     */
    private static final DateTimeFormatter LONG_DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(Locale.ENGLISH);

    private final Text edition;
    private final Text validity;
    private final Text owner;
    private final Text email;
    private final Text company;
    /**
     * Not final so it can be set after construction; while null, the delete button does nothing.
     */
    private Runnable onDelete;

    StandaloneLicensePanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().columns(2).margins(10, 10).build());
        setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // The border is drawn on each paint in the theme's "smooth-border" colour, with system
        // gray as the fallback.
        addPaintListener(event -> WidgetUtils.drawBorder(event.gc, this, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY))));

        Label header = new Label(this, SWT.NONE);
        header.setText("Standalone License");
        header.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        // Spanning both columns keeps the header alone on the first row, so each addRow pair below
        // starts in the first column.
        header.setLayoutData(LayoutDataBuilder.swtDefaults().span(2, 1).build());

        // The order of these calls is the order of the rows on screen, since each call adds one
        // label and one field to the two-column grid.
        edition = addRow("Edition:");
        validity = addRow("Valid until:");
        owner = addRow("Registered to:");
        email = addRow("Email:");
        company = addRow("Company:");

        Button delete = new Button(this, SWT.PUSH);
        delete.setText("Delete license");
        delete.setLayoutData(LayoutDataBuilder.swtDefaults().span(2, 1).indent(0, 10).build());
        delete.addListener(SWT.Selection, event -> {
            if (onDelete != null) {
                onDelete.run();
            }
        });
    }

    /**
     * The label goes in the first column and the field in the second. The field fills and grabs
     * horizontal space, so long values widen with the panel.
     */
    private Text addRow(String key) {
        new Label(this, SWT.NONE).setText(key);
        Text value = new Text(this, SWT.READ_ONLY);
        value.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        return value;
    }

    /**
     * Project licences get " (Project)" after the edition name. For validity, isExpired is tested
     * first, so an expired key shows "Expired on " plus the date. Otherwise the date is shown if
     * there is one, or "No expiry" if not.
     */
    void setLicense(StandaloneLicense license) {
        edition.setText(license.getEdition().displayString() + (license.isProject() ? " (Project)" : ""));
        validity.setText(license.isExpired() ? "Expired on " + LONG_DATE_FORMAT.format(license.getExpiryDate())
                : license.hasExpiryDate() ? LONG_DATE_FORMAT.format(license.getExpiryDate()) : "No expiry");
    }

    /**
     * Each call replaces all three rows; a null shows as an empty field.
     */
    void setRegistration(String name, String mail, String organisation) {
        owner.setText(name == null ? "" : name);
        email.setText(mail == null ? "" : mail);
        company.setText(organisation == null ? "" : organisation);
    }

    void setOnDelete(Runnable onDelete) {
        this.onDelete = onDelete;
    }
}
