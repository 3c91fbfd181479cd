/*
 * Base SWT panel for the options of one masking action. It lays itself out with 10-pixel margins,
 * adds a wrapping description row, and can add a row with a 'warn when unchanged' checkbox.
 * Subclasses supply their own controls through setupControls, and save and load move settings
 * between the widgets and a MaskingRule. The warn state is held both in the checkbox and in the
 * warnOnUnchanged field: load keeps the two in step, and save reads only the checkbox. Without the
 * checkbox, both save and load leave the rule and the field untouched.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.schedule.ColumnScanner;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

abstract class BaseOptionsPanel
    extends Composite {

  /**
   * Assigned by the builder lambda passed to the first addLabeledRow call; subclasses set its
   * text.
   */
  protected Label       descriptionLabel;

  protected final MaskingEvents updateNotifier;
  
  protected MaskingType     actionType;
  
  /**
   * Cached copy of the warn option, read by isWarnOnUnchanged. It stays false when no checkbox
   * exists, becomes true when the checkbox is built, and follows the rule on load.
   */
  boolean         warnOnUnchanged = false;

  /**
   * Null unless addWarnCheckbox ran; save and load check WidgetUtils.isAlive before touching it.
   */
  Button          warnCheckbox;

  public BaseOptionsPanel(Composite parent,
                          MaskingEvents updateNotifier) {
    this(parent,
         updateNotifier,
         false);
  }

  protected BaseOptionsPanel(Composite parent,
                             MaskingEvents updateNotifier,
                             boolean withWarnCheckbox) {
    super(parent,
          SWT.NONE);

    // Zero spacing, so the description and warn rows sit directly on top of each other inside the
    // 10-pixel margin.
    setLayout(LayoutBuilder.fillDefaults()
        .margins(10,
                 10)
        .spacing(0,
                 0)
        .build());

    setLayoutData(LayoutDataBuilder.create()
        .grab(true,
              false)
        .build());

    // The row's caption is empty; the control returned by the lambda is the wrapping description
    // label, right-aligned and grabbing horizontal space.
    ColumnScanner.addLabeledRow(this,
                                "",
                                (Function<Composite, Control>)labelPanel -> {
                                  descriptionLabel =
                                                   new Label(labelPanel,
                                                             SWT.WRAP);
                                  descriptionLabel.setLayoutData(LayoutDataBuilder
                                      .create()
                                      .grab(true,
                                            false)
                                      .align(SWT.RIGHT,
                                             SWT.CENTER)
                                      .build());

                                  return descriptionLabel;
                                });

    // Added after the description row, so the checkbox row appears below it.
    if (withWarnCheckbox) {

      addWarnCheckbox();
    }

    // Assigned only after both rows are built, so anything running during construction, including
    // an overriding addWarnCheckbox, still sees it as null.
    this.updateNotifier = updateNotifier;
  }

  /**
   * Writes the panel's settings into the masking rule.
   */
  protected void save(final MaskingRule rule) {

    // Save the option 'Warn when field value was not changed'
    if (WidgetUtils.isAlive(warnCheckbox)) {
      rule.setWarnOnUnchanged(warnCheckbox.getSelection());
    }
  }

  /**
   * Only the warn setting is restored here; an overriding load can restore its own options and
   * call this for the warn setting.
   */
  protected void load(final MaskingRule rule) {

    loadWarnSetting(rule);
  }

  /**
   * Not called from this class; each subclass decides when its controls are built.
   */
  protected abstract void setupControls();

  /**
   * Returns the cached field, not the checkbox state, so clicks show up here only as far as
   * WarnCheckboxAdapter updates the field.
   */
  protected boolean isWarnOnUnchanged() {

    return warnOnUnchanged;
  }

  protected void addWarnCheckbox() {

    ColumnScanner.addLabeledRow(this,
                                "",
                                (Function<Composite, Control>)warnPanel -> {

                                  final Composite warnParent = new Composite(warnPanel,
                                                                             SWT.NONE);
                                  warnParent.setLayout(LayoutBuilder.fillDefaults()
                                      .spacing(0,
                                               0)
                                      .columns(2)
                                      .equalWidth(false)
                                      .build());
                                  warnParent.setLayoutData(LayoutDataBuilder
                                      .swtDefaults()
                                      .grab(true,
                                            false)
                                      .build());

                                  warnCheckbox = new Button(warnParent,
                                                            SWT.CHECK);

                                  warnCheckbox
                                      .setLayoutData(LayoutDataBuilder.swtDefaults()
                                          .indent(0,
                                                  0)
                                          .align(SWT.LEFT,
                                                 SWT.FILL)
                                          .grab(false,
                                                false)
                                          .build());

                                  // Set default to enabled
                                  warnCheckbox.setSelection(true);
                                  // Field and checkbox both start true, so isWarnOnUnchanged
                                  // agrees with the widget before any load.
                                  warnOnUnchanged = true;

                                  final Label warnLabel = new Label(warnParent,
                                                                    SWT.NONE);
                                  warnLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
                                      .align(SWT.LEFT,
                                             SWT.FILL)
                                      .grab(false,
                                            false)
                                      .build());

                                  warnLabel.setText("Warn when field value was not changed");

                                  // Inside the lambda, this is still the enclosing panel, so the
                                  // adapter receives the BaseOptionsPanel, not the row composite.
                                  warnCheckbox
                                      .addSelectionListener(new WarnCheckboxAdapter(this));

                                  return warnCheckbox;
                                });
  }

  /**
   * With no live checkbox the rule's value is ignored and warnOnUnchanged keeps its value.
   * Otherwise widget and field both take the rule's flag: a rule with false unchecks the box and
   * makes isWarnOnUnchanged return false.
   */
  private void loadWarnSetting(final MaskingRule rule) {

    // Restore the option 'Warn when field value was not changed'
    if (WidgetUtils.isAlive(warnCheckbox)) {
      final boolean isWarn = rule.isWarnOnUnchanged();
      warnCheckbox.setSelection(isWarn);
      warnOnUnchanged = isWarn;
    }
  }
}
