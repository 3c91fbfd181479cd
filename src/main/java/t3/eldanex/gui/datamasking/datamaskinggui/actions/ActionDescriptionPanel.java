/*
 * Shows a fixed description for masking actions that take no further options, and for some actions
 * a warning or a warn checkbox. The constructor builds the extra rows by action. NULL_OUT and
 * EXCLUDE_FIELD get a shaded row with a warning icon and a wrapping text label.
 * SCRAMBLE_CHARACTERS and NEGATE_BOOLEAN_VALUE get the inherited warn checkbox. setupControls
 * later writes the texts into the base class's description label and into that warning label, so
 * it must run after construction, and loading only restores the warn setting through the base
 * class.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.schedule.ColumnScanner;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

final class ActionDescriptionPanel
    extends BaseOptionsPanel {

  /**
   * Chosen once at construction. Both the constructor switch and setupControls branch on it, so
   * the two must agree on which cases own a warning label.
   */
  final MaskingType action;
  /**
   * Created only for NULL_OUT and EXCLUDE_FIELD and null for every other action; setupControls
   * writes it only in those same two cases.
   */
  Label            warningLabel;

  public ActionDescriptionPanel(final Composite parent,
                                final MaskingType action,
                                final MaskingEvents updateNotifier) {
    // The two-argument base constructor builds no warn checkbox, so the SCRAMBLE_CHARACTERS and
    // NEGATE_BOOLEAN_VALUE cases add it below.
    super(parent,
          updateNotifier);

    this.action = action;

    switch (this.action) {

    case NULL_OUT:
    case EXCLUDE_FIELD: {

      ColumnScanner.addLabeledRow(this,
                                  "",
                                  (Function<Composite, Control>)panel -> {
                                    // Two columns: the warning icon on the left and the wrapping
                                    // warning text filling the rest.
                                    final Composite composite = new Composite(panel,
                                                                              SWT.BORDER);
                                    composite.setLayout(LayoutBuilder.create()
                                        .spacing(10,
                                                 10)
                                        .margins(5,
                                                 5)
                                        .columns(2)
                                        .build());
                                    composite.setLayoutData(LayoutDataBuilder
                                        .create()
                                        .grab(true,
                                              true)
                                        .align(SWT.FILL,
                                               SWT.CENTER)
                                        .build());
                                    // The two labels copy this background, otherwise they would
                                    // draw in their own default colour inside the shaded box.
                                    composite.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));

                                    final Label l = new Label(composite,
                                                              SWT.NONE);
                                    l.setBackground(composite.getBackground());
                                    l.setLayoutData(LayoutDataBuilder.create()
                                        .align(SWT.CENTER,
                                               SWT.CENTER)
                                        .build());
                                    l.setImage(IconLoader.load(IconName.Warning));

                                    // SWT.WRAP together with horizontal grab lets a long warning
                                    // break over several lines inside the available width instead
                                    // of widening the panel.
                                    warningLabel = new Label(composite,
                                                              SWT.WRAP);
                                    warningLabel.setBackground(composite.getBackground());
                                    warningLabel.setLayoutData(LayoutDataBuilder
                                        .create()
                                        .grab(true,
                                              false)
                                        .align(SWT.FILL,
                                               SWT.CENTER)
                                        .build());

                                    return composite;
                                  });

      break;
    }

    case SCRAMBLE_CHARACTERS:
    case NEGATE_BOOLEAN_VALUE:
      // The checkbox row is added after the description row, so it appears below it, and the base
      // save and load reach it through the warnCheckbox field.
      addWarnCheckbox();
      break;

    // Any other action gets only the description row.
    default:
      break;

    }
  }

  @Override
  protected void save(final MaskingRule rule) {

  }

  /**
   * The description and warning texts are fixed per action, so the rule supplies only the warn
   * setting.
   */
  @Override
  protected void load(final MaskingRule rule) {

    super.load(rule);
  }

  /**
   * Writes the texts for the action; an action without a case here leaves the description label
   * empty.
   */
  @Override
  protected void setupControls() {

    switch (action) {

    case MASK_ENTIRE_STRING: {
      descriptionLabel.setText("This method masks all characters of a field.");
      break;
    }
    case NULL_OUT: {

      descriptionLabel.setText("This method sets the value of a field to null.");

      // warningLabel exists here because the constructor built it for NULL_OUT; giving another
      // case a warning text without the matching constructor case would throw a
      // NullPointerException.
      warningLabel.setText("Nulling out a field might lead to changes of the current MongoDB schema.");

      break;
    }

    case EMPTY_ARRAY: {

      descriptionLabel.setText("This method empties the contents of an array field value.");

      break;
    }
    case EXCLUDE_FIELD: {

      descriptionLabel.setText("This method excludes the field from appearing in the target collection.");

      warningLabel.setText("Excluding a field will lead to changes of the current MongoDB schema.");

      break;
    }

    case NOT_MASKED: {

      descriptionLabel.setText("Fields that are not masked will retain their initial values.");

      break;
    }

    case GENERATE_NEW_OBJECT_ID: {

      descriptionLabel.setText("This method substitutes the existing field value with a new ObjectId value.");

      break;
    }

    case SCRAMBLE_CHARACTERS: {

      descriptionLabel.setText("This method scrambles the characters of a field value.");

      break;
    }

    case NEGATE_BOOLEAN_VALUE: {

      descriptionLabel.setText("This method negates the initial boolean value of a field.");

      break;
    }

    case SHUFFLE: {

      descriptionLabel.setText("This method shuffles all values of this field");

      break;
    }
    default:

      break;
    }

    // Lays the panel out again so the wrapped labels are sized for their new text.
    layout();
  }
}
