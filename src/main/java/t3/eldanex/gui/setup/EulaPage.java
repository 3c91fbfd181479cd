/*
 * Shows the license text as a wizard step with agree and disagree radio buttons, and records the
 * answer in SetupState.eulaAccepted. AgreeListener and DisagreeListener route clicks into
 * setAccepted, and loadState restores a saved answer through the same method. setAccepted ends
 * with host.refresh so the wizard can react to the change. The constructor builds the buttons, so
 * they exist before any state is loaded.
 */
package t3.eldanex.gui.setup;

import java.io.Serializable;

import org.eclipse.jface.layout.RowLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.wizard.WizardHost;
import t3.eldanex.gui.wizard.WizardStep;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.EulaContent;

public class EulaPage extends HeaderPage implements WizardStep {
  private final SetupState2 context;
  private final WizardHost host;
  Button agreeButton;
  Button disagreeButton;

  public EulaPage(SetupState2 context, Composite parent, WizardHost host) {
    this.context = context;
    this.host = host;
    createControl(parent);
  }

  @Override
  public String getTitle() {
    return "End User License Agreement";
  }

  public void loadState(SetupState state) {
    setAccepted(state.eulaAccepted);
  }

  public void saveState(SetupState state) {
    state.eulaAccepted = isAccepted();
  }

  /**
   * Reads the answer straight from the agree radio, and returns false if the controls have not
   * been built yet.
   */
  public boolean isAccepted() {
    return agreeButton != null
            ? agreeButton.getSelection()
            : false;
  }

  public void setAccepted(boolean accepted) {
    if (agreeButton == null) {
      return;
    }

    if (accepted) {
      if (!agreeButton.getSelection()) {
        agreeButton.setSelection(true);
      }
    } else {
      if (!disagreeButton.getSelection()) {
        disagreeButton.setSelection(true);
      }
    }

    // Notify the host of the change
    host.refresh();
  }

  private void createControl(Composite parent) {
    parent.getParent().setLayout(
            LayoutBuilder.fillDefaults()
                    .margins(0, 0)
                    .build());
    parent.setLayout(
            LayoutBuilder.fillDefaults()
                    .margins(0, 0)
                    .build());
    createHeader(parent, getTitle(), "");

    final Composite mainArea = new Composite(parent, SWT.NONE);
    mainArea.setLayout(
            LayoutBuilder.create()
                    .margins(15, 15, 0, 10)
                    .build()
    );
    mainArea.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(4, 4)
                    .grab(true, true)
                    .build()
    );
    // The shared EulaContent instance draws the license body, which appears above the button row.
    EulaContent.getInstance().createContent(mainArea);

    final Composite buttonArea = new Composite(mainArea, SWT.NONE);
    buttonArea.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(SWT.CENTER, 4)
                    .grab(true, false)
                    .build()
    );
    // The row layout keeps the two radios side by side, with 30 pixels between them.
    RowLayout eulaButtonLayout = RowLayoutFactory.fillDefaults().margins(10, 10).spacing(30).create();
    buttonArea.setLayout(eulaButtonLayout);

    // Neither radio starts selected; a choice appears only after loadState or a click.
    agreeButton = new Button(buttonArea, SWT.RADIO);
    agreeButton.setText("I agree");
    agreeButton.addSelectionListener(new AgreeListener(this));

    disagreeButton = new Button(buttonArea, SWT.RADIO);
    disagreeButton.setText("I don't agree");
    disagreeButton.addSelectionListener(new DisagreeListener(this));
  }

  @Override
  public void storeState(Serializable state) {
    saveState((SetupState) state);
  }

  @Override
  public void restoreState(Serializable state) {
    loadState((SetupState) state);
  }
}
