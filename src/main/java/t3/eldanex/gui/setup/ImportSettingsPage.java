/*
 * Builds a setup-wizard step that offers to import settings from an earlier edition, showing a
 * "don't import" radio plus one radio for each installed edition. The chosen edition lives in a
 * single field, where null means no import. Each radio registers a binding in a ChangeNotifier
 * that sets its selection from that field, so loadState changes the field and fires the notifier
 * to update every radio together. setEdition changes the field and refreshes the host, and
 * saveState copies the field back into the SetupState.
 */
package t3.eldanex.gui.setup;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

import t3.eldanex.gui.wizard.WizardHost;
import t3.eldanex.gui.wizard.WizardStep;
import t3.utils.ChangeNotifier;
import t3.utils.Edition;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

public class ImportSettingsPage extends HeaderPage implements WizardStep {
  private final SetupState2 context;
  private final WizardHost host;
  private boolean loaded = false;

  /**
   * null stands for the "Don't import anything" choice; any other value is the edition whose
   * settings are to be imported.
   */
  private Edition edition = null;

  /**
   * Collects one action per radio button; firing it makes every radio's selection match edition.
   */
  private final ChangeNotifier bindings = new ChangeNotifier();

  public ImportSettingsPage(SetupState2 context, Composite parent, WizardHost host) {
    this.context = context;
    this.host = host;
    createControl(parent);
  }

  @Override
  public String getTitle() {
    return "Import Settings From a Previous Version.";
  }

  /**
   * If the saved edition has no button because it is not installed, firing leaves every radio
   * unselected, since noImport is also cleared for a non-null edition.
   */
  public void loadState(SetupState state) {
    // Set the starting state
    this.edition = state.edition;

    // Update the radio buttons to match the loaded edition
    bindings.fire();
  }

  public void saveState(SetupState state) {
    state.edition = edition;
  }

  /**
   * Returns early when the value is unchanged, which skips a needless host refresh when the same
   * option is chosen again; it does not fire the bindings.
   */
  final void setEdition(Edition edition) {
    if (this.edition == edition)
      return;
    this.edition = edition;
    host.refresh();
  }

  private void createControl(Composite parent) {
    parent.getParent().setLayout(
            LayoutBuilder.fillDefaults()
                    .margins(0, 0)
                    .build()
    );
    parent.setLayout(
            LayoutBuilder.fillDefaults()
                    .margins(0, 0)
                    .build()
    );
    createHeader(parent, getTitle(), "");

    final Composite mainArea = new Composite(parent, SWT.NONE);
    // One column, so the intro text and every radio stack vertically with 15 units between rows.
    mainArea.setLayout(
            LayoutBuilder.fillDefaults()
                    .columns(1)
                    .equalWidth(false)
                    .spacing(5, 15)
                    .margins(15, 15)
                    .build()
    );
    mainArea.setLayoutData(
            LayoutDataBuilder.create()
                    .align(SWT.FILL, SWT.FILL)
                    .hint(650, -1)
                    .grab(true, true)
                    .build()
    );

    final Link topLabel = new Link(mainArea, SWT.WRAP);
    topLabel.setLayoutData(
            LayoutDataBuilder.create()
                    .align(SWT.FILL, SWT.CENTER)
                    .grab(true, false)
                    .build()
    );
    topLabel.setText("It looks like you've probably used Lumen Suite before, perhaps even when it was called "
            + "Lumen Classic. Do you want to import your settings?");


    // ImmutableMap keeps insertion order, so the edition buttons appear as Core, Pro, Enterprise
    // beneath the no-import option.
    Map<String, Edition> options = ImmutableMap.of(
            "Import my settings from an earlier Core edition.", Edition.CORE,
            "Import my settings from an earlier Pro edition.", Edition.PRO,
            "Import my settings from an earlier Enterprise edition.", Edition.ENTERPRISE
    );

    final Button noImport = new Button(mainArea, SWT.RADIO);
    noImport.setLayoutData(
            LayoutDataBuilder.create()
                    .align(SWT.FILL, SWT.CENTER)
                    .indent(10, 0)
                    .grab(false, false)
                    .build()
    );
    noImport.setText("Don't import anything.");
    noImport.addSelectionListener(new NoImportListener(this, noImport));
    // The no-import radio is selected only when no edition is chosen.
    bindings.add(() -> {
      if (edition == null)
        noImport.setSelection(true);
      else noImport.setSelection(false);
    });

    // Example: with only PRO installed, the page shows the no-import option and the Pro option,
    // and the Core and Enterprise entries are skipped.
    Set<Edition> installedEditions = context.installedEditions;
    options.forEach((description, ed) -> {
      // Only offer editions that are installed
      if (!installedEditions.contains(ed)) return;

      final Button button = new Button(mainArea, SWT.RADIO);
      button.setLayoutData(
              LayoutDataBuilder.create()
                      .align(SWT.FILL, SWT.CENTER)
                      .indent(10, 0)
                      .grab(false, false)
                      .build()
      );
      button.setText(description);
      button.addSelectionListener(new EditionListener(this, button, ed));
      // Each binding captures its own button and edition, so firing the notifier selects the one
      // button whose edition equals the current field and clears the others.
      bindings.add(() -> {
        if (ed == edition) {
          button.setSelection(true);
        } else {
          button.setSelection(false);
        }
      });
    });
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
