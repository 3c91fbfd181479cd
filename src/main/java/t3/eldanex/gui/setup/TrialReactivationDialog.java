/*
 * Modal dialog that collects a first name, last name and email for trial reactivation, prefilling
 * them from AppSettings. Each text field has a modify listener that calls updateOkState, which
 * enables OK only for two non-empty names and an email that TextUtils2 accepts. okPressed copies
 * the texts into plain fields before the dialog closes, so callers read them through the getters
 * once open returns.
 */
package t3.eldanex.gui.setup;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.HelpLinks;
import t3.utils.TextUtils2;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.settings.AppSettings;

public class TrialReactivationDialog extends BaseDialog {
  private Text firstNameText;
  private Text lastNameText;
  private Text emailText;

  private String firstName;
  private String lastName;
  private String email;

  Button okButton;

  public TrialReactivationDialog(Shell parentShell) {
    super(parentShell, false);
    // With blocking on, open() returns only after the dialog closes, so the getters can be read
    // straight after it.
    setBlockOnOpen(true);
    setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
  }

  @Override
  public void create() {
    // super.create builds the dialog area and then the button bar, so okButton exists only after
    // this call and updateOkState must not run before it.
    super.create();
    adjustSize();
    // The size reached after adjustSize becomes the minimum, so the dialog can be enlarged but
    // never shrunk below its initial layout.
    getShell().setMinimumSize(getShell().getSize());

    // Sets the initial OK state for the prefilled values, since the modify listeners were attached
    // after the prefill and have not run.
    updateOkState();
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    getShell().setText("Trial Reactivation");
    final Composite area = (Composite) super.createDialogArea(parent);
    final Composite headerArea = new Composite(area, SWT.NONE);
    headerArea.setLayout(
            LayoutBuilder.fillDefaults()
                    .columns(1)
                    .equalWidth(false)
                    .build()
    );
    final Object headerLD = LayoutDataBuilder.create()
            .align(4, 4)
            .grab(true, false)
            .span(2, 1)
            .build();
    headerArea.setLayoutData(headerLD);

    Label mainText = new Label(headerArea, SWT.WRAP);
    mainText.setLayoutData(
            LayoutDataBuilder.create()
                    .align(4, 4)
                    .grab(true, false)
                    .build()
    );
    mainText.setText("Thank you for opting to try our new features for the next 7 days.\nPlease complete the details below to continue.");

    final Composite inputArea = new Composite(area, SWT.NONE);
    inputArea.setLayout(
            LayoutBuilder.fillDefaults()
                    .columns(2)
                    .equalWidth(false)
                    .build()
    );
    inputArea.setLayoutData(
            LayoutDataBuilder.create()
                    .align(4, 4)
                    .grab(false, false)
                    .build()
    );

    // First name
    Label nameLabel = new Label(inputArea, SWT.NONE);
    nameLabel.setText("First Name:");
    firstNameText = (Text) WidgetFactory.TEXT.create(inputArea);
    firstNameText.setEditable(true);
    // Prefill the first name from the stored settings if we have it
    String storedFirstName = AppSettings.getInstance().getFirstName();
    // The prefill happens before the modify listener is added. A listener attached earlier would
    // call updateOkState while okButton is still null, because the button bar is created after
    // this method.
    if (storedFirstName != null) {
      firstNameText.setText(storedFirstName);
    }
    firstNameText.setLayoutData(
            LayoutDataBuilder.create()
                    .align(4, SWT.CENTER)
                    .grab(true, false)
                    .build()
    );
    firstNameText.addModifyListener(new FirstNameListener(this));
    // Last name
    nameLabel = new Label(inputArea, SWT.NONE);
    nameLabel.setText("Last Name:");
    lastNameText = (Text) WidgetFactory.TEXT.create(inputArea);
    lastNameText.setEditable(true);
    // Prefill the last name from the stored settings if we have it
    String storedLastName = AppSettings.getInstance().getLastName();
    if (storedLastName != null) {
      lastNameText.setText(storedLastName);
    }
    lastNameText.setLayoutData(
            LayoutDataBuilder.create()
                    .align(4, SWT.CENTER)
                    .grab(true, false)
                    .build()
    );
    lastNameText.addModifyListener(new LastNameListener(this));

    // Email
    nameLabel = new Label(inputArea, SWT.NONE);
    nameLabel.setText("Email:");
    emailText = (Text) WidgetFactory.TEXT.create(inputArea);
    emailText.setEditable(true);
    // Prefill the email from the stored settings if we have it
    String storedEmail = AppSettings.getInstance().getEmail();
    if (storedEmail != null) {
      emailText.setText(storedEmail);
    }
    emailText.setLayoutData(
            LayoutDataBuilder.create()
                    .align(4, SWT.CENTER)
                    .grab(true, false)
                    .build()
    );
    emailText.addModifyListener(new EmailListener(this));

    // Privacy notice
    final Composite hyperlinkArea = new Composite(area, SWT.NONE);
    hyperlinkArea.setLayout(
            LayoutBuilder.fillDefaults()
                    .columns(1)
                    .equalWidth(false)
                    .build()
    );
    final Object hyperlinkLD = LayoutDataBuilder.create()
            .align(4, 4)
            .grab(true, false)
            .span(2, 1)
            .hint(500, -1)
            .build();
    hyperlinkArea.setLayoutData(hyperlinkLD);

    Label gdprText = new Label(hyperlinkArea, SWT.WRAP);
    gdprText.setLayoutData(
        LayoutDataBuilder.create()
            .align(4, 4)
            .grab(true, false)
            .build()
    );
    gdprText.setText("We will retain your information to potentially contact you in the future via email for customer support and sales purposes.");
    Link link = new Link(hyperlinkArea, SWT.NONE);
    link.setText("If you have any questions, please see our <a href=\"" + HelpLinks.PRIVACY_POLICY.getUrl() + "\">privacy policy</a> or "
        + "contact us at <a href=\"mailto:privacy@lumensuite.example\">privacy@lumensuite.example</a>.");
    WidgetUtils.openLinksInBrowser(link);
    // okButton.setFocus in createButtonsForButtonBar runs after this call, because JFace creates
    // the button bar after the dialog area.
    link.setFocus();
    final Object ld = LayoutDataBuilder.create()
            .align(4, 4)
            .grab(true, false)
            .build();
    link.setLayoutData(ld);
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // okButton is kept in a field because updateOkState toggles it. As the default button it
    // responds to Enter whenever it is enabled.
    okButton = createButton(parent, OK, IDialogConstants.OK_LABEL, true);
    createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    okButton.setFocus();
  }

  @Override
  protected void okPressed() {
    // The texts are captured before super.okPressed closes the dialog and the widgets are
    // disposed.
    firstName = firstNameText.getText();
    lastName = lastNameText.getText();
    email = emailText.getText();

    super.okPressed();
  }

  /**
   * Enables OK only when all three checks pass; for example, a first name of "Ann" with an empty
   * last name leaves it disabled whatever the email. It runs on every edit of the three fields and
   * once from create.
   */
  protected void updateOkState() {
    if (!firstNameText.getText().isEmpty()
        && !lastNameText.getText().isEmpty()
        && TextUtils2.isValidEmail(emailText.getText())) {
      okButton.setEnabled(true);
    } else {
      okButton.setEnabled(false);
    }
  }

  /**
   * The three getters return null unless the dialog was closed with OK.
   */
  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }
}
