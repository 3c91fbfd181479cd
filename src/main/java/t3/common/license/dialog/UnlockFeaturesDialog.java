/*
 * Builds the edition-choice dialog that asks a free user to unlock features, with editions
 * labelled as licences to get. Its buttons lead back to the free edition, to the edition
 * comparison page or to the buy page.
 */
package t3.common.license.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.Edition;

public class UnlockFeaturesDialog extends EditionChoiceDialog {

  public UnlockFeaturesDialog(Shell parentShell) {
    super(parentShell);
    setDialogTitle("Unlock More Features");
  }

  @Override
  protected String getTitle() {
    return "Power up Studio 3T - Free up More Time";
  }

  @Override
  protected String getIntro() {
    // The intro and detail together form one sentence, split across two labels.
    return "Access all the tools you need for as long as you need them. Basic and Pro editions are available";
  }

  @Override
  protected String getDetail() {
    return "as either monthly or annual subscriptions. Studio 3T Ultimate is available as an annual or multi-year license.";
  }

  @Override
  protected String getEditionLabel(Edition edition) {
    switch (edition) {
    case CORE:
      return "Get a Studio 3T Basic licence";
    case PRO:
      return "Get a Studio 3T Pro licence, including all of Basic";
    case ENTERPRISE:
      return "Get a Studio 3T Ultimate licence, including all of Basic and Pro";
    default:
      // Unknown editions give null.
      return null;
    }
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Id 1 is the value of IDialogConstants.CANCEL_ID, so this button uses the cancel id.
    createButton(parent, 1, "Return to Free edition", false);
    addSeparator(parent);
    // The help-id button opens the comparison page through CompareEditionsListener.
    createButton(parent, IDialogConstants.HELP_ID, "Compare all editions", false)
        .addSelectionListener(new CompareEditionsListener(this));
    // Id 13 is the same custom id used for the buy button in SwitchToFreeDialog, but this one uses
    // the unlock campaign's listener.
    createButton(parent, 13, "Buy a license", false)
        .addSelectionListener(new BuyLicenseListener(this));
  }

}
