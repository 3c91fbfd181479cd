package t3.utils.gui.wizard;

import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A wizard page of the program. Pages build their content in createPageContent (or the whole page in
 * buildPage), may draw their own header with setHeader, are refreshed and activated each time they are
 * shown, and are checked by onNext before the wizard moves on.
 */
public abstract class WizardPage extends org.eclipse.jface.wizard.WizardPage {

    private StyledText descriptionText;
    private Label footer;

    protected WizardPage(String pageName) {
        super(pageName);
    }

    @Override
    public void createControl(Composite parent) {
        Composite page = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        page.setLayout(layout);
        setControl(page);
        createControl(page, getTitle(), getDescription());
        buildPage(page);
    }

    /**
     * Builds a header above the page; none by default, as pages add their own with setHeader.
     *
     * @return the header, or null when there is none
     */
    protected Control createControl(Composite parent, String title, String description) {
        return null;
    }

    /**
     * Builds the page in its top composite; by default the page content.
     */
    protected void buildPage(Composite parent) {
        createPageContent(parent);
    }

    protected void createPageContent(Composite parent) {
    }

    /**
     * Adds a header with the title in bold and the description below it.
     */
    protected Composite setHeader(Composite parent, String title, String description) {
        Composite header = new Composite(parent, SWT.NONE);
        header.setLayout(new GridLayout());
        header.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        Label titleLabel = new Label(header, SWT.NONE);
        titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        titleLabel.setText(title == null ? "" : title);
        descriptionText = new StyledText(header, SWT.WRAP | SWT.READ_ONLY);
        descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        descriptionText.setBackground(header.getBackground());
        descriptionText.setText(description == null ? "" : description);
        return header;
    }

    /**
     * Adds a line below the page content where showErrorMessage shows problems.
     */
    protected void createFooter(Composite parent) {
        footer = new Label(parent, SWT.WRAP);
        footer.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
        footer.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
    }

    /**
     * Shows the problem as the page's error message and in the footer; null clears it.
     */
    public void showErrorMessage(String message) {
        setErrorMessage(message);
        if (footer != null && !footer.isDisposed()) {
            footer.setText(message == null ? "" : message);
            footer.getParent().layout(true);
        }
    }

    public void clearErrorMessage() {
        showErrorMessage(null);
    }

    public boolean hasErrorMessage() {
        return getErrorMessage() != null;
    }

    /**
     * @return whether the page is created and shown
     */
    public boolean isPageVisible() {
        Control control = getControl();
        return control != null && !control.isDisposed() && control.isVisible();
    }

    /**
     * Shows the styled text as the description in the page header.
     */
    protected void setStyledDescription(StyledString description) {
        if (descriptionText != null && !descriptionText.isDisposed()) {
            descriptionText.setText(description.getString());
            descriptionText.setStyleRanges(description.getStyleRanges());
            descriptionText.getParent().layout(true);
        }
    }

    /**
     * Shows a hint about the current input in the page header.
     */
    protected void setHint(StyledString hint) {
        setStyledDescription(hint);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            refresh();
            onActivate();
        }
    }

    /**
     * Brings the page up to date with the wizard's model; called each time the page is shown.
     */
    public void refresh() {
    }

    /**
     * Called after the page was shown and refreshed.
     *
     * @return whether the page is ready to use
     */
    public boolean onActivate() {
        return isPageComplete();
    }

    /**
     * Called before the wizard leaves the page forward.
     *
     * @return false to stay on the page
     */
    public boolean onNext() {
        return validatePage();
    }

    /**
     * Checks the page input and shows the problem as the page's error message.
     */
    public boolean validatePage() {
        return isPageValid();
    }

    public boolean isPageValid() {
        String error;
        try {
            error = getValidationError();
        } catch (WizardException e) {
            error = e.getMessage();
        }
        setErrorMessage(error);
        return error == null;
    }

    /**
     * @return what is wrong with the page input, or null when it is valid
     */
    public String getValidationError() throws WizardException {
        return null;
    }

    public boolean isComplete() {
        return isPageComplete();
    }

    @Override
    public boolean isCurrentPage() {
        return super.isCurrentPage();
    }

    @Override
    public IWizardContainer getContainer() {
        return super.getContainer();
    }
}
