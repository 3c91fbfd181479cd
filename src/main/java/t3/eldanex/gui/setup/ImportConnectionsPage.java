/*
 * Builds a setup-wizard step that asks whether connection settings found in other applications
 * should be imported, using two radio buttons plus an explanatory note. The step holds no context
 * or host reference and registers no listeners, so the radios are only read when the host stores
 * state. restoreState copies importExisting into both radios, and storeState writes the import
 * radio's selection back into the same SetupState field.
 */
package t3.eldanex.gui.setup;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.wizard.WizardHost;
import t3.eldanex.gui.wizard.WizardStep;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

public class ImportConnectionsPage extends HeaderPage implements WizardStep {
  private Button importButton;
  private Button declineButton;

  /**
   * context and host are not stored, so nothing on this page ever triggers a host refresh.
   */
  public ImportConnectionsPage(SetupState2 context, Composite parent, WizardHost host) {
    createControl(parent);
  }

  @Override
  public String getTitle() {
    return "Import Connections From Other Applications";
  }

  /**
   * Both radios are set explicitly because setting one from code does not clear the other; for
   * example, importExisting false selects only the decline button.
   */
  public void loadState(SetupState state) {
    declineButton.setSelection(!state.importExisting);
    importButton.setSelection(state.importExisting);
  }

  public void saveState(SetupState state) {
    // Only the import button is read, so a page with neither radio selected saves false, the same
    // as declining.
    state.importExisting = importButton.getSelection();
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
                    .margins(15, -1)
                    .build()
    );
    mainArea.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, true)
                    .build()
    );

    Label itemLabel = new Label(mainArea, SWT.WRAP);
    itemLabel.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, false)
                    .build()
    );
    itemLabel.setText("We detected that you have connection settings already available from other applications. Do you want to import the existing connection settings?");

    // The radios and the note sit in their own composite inside the main area, below the question
    // label.
    final Composite buttonArea = new Composite(mainArea, SWT.NONE);
    buttonArea.setLayout(
            LayoutBuilder.create()
                    .build()
    );
    // No radio is selected at creation, so neither option is chosen until restoreState runs or the
    // user clicks.
    importButton = new Button(buttonArea, SWT.RADIO);
    importButton.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .indent(0, 20)
                    .build()
    );
    importButton.setText("Import existing connection settings");
    declineButton = new Button(buttonArea, SWT.RADIO);
    declineButton.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .indent(0, 10)
                    .build()
    );
    declineButton.setText("Do not import existing connection settings");
    final Label reminderLabel = new Label(buttonArea, SWT.WRAP);
    reminderLabel.setLayoutData(
            LayoutDataBuilder.swtDefaults()
                    .align(SWT.FILL, SWT.FILL)
                    .grab(true, false)
                    .indent(30, 10)
                    .build()
    );
    // The note is placed with a 30-pixel indent so it lines up under the radio options.
    reminderLabel.setText("You can always import existing connections later using the Connection Manager > Import option.");
  }

  @Override
  public void storeState(Serializable state) {
    // The cast throws ClassCastException if the host passes any other Serializable type.
    saveState((SetupState) state);
  }

  @Override
  public void restoreState(Serializable state) {
    loadState((SetupState) state);
  }
}
