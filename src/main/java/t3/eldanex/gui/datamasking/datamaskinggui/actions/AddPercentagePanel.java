/*
 * Offers the options for ADD_PERCENTAGE_TO_NUMBER: either one fixed percentage or a random
 * percentage between a minimum and a maximum. A checkbox drives a StackLayout host that holds both
 * input rows, and FixedPercentageToggleAdapter shows the matching row and copies the choice into
 * useFixedPercentage. The three text fields accept only digit input, focus adapters refill blank
 * fields with the PercentageDefaults values, and the getters parse the text with the same defaults
 * as fallback. save and load move these values between the widgets and the AddNumericValueInfo
 * stored in the rule's options under this masking type, and setupControls makes every change fire
 * an EXAMPLE_UPDATE event.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.AddNumericValueInfo;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingRule;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingType;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.PercentageDefaults;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UpdateEventType;
import app.schedule.ColumnScanner;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

class AddPercentagePanel
    extends BaseOptionsPanel {

  /**
   * Shown when the checkbox is selected and read by getAddFixedPercentage.
   */
  Text          fixedPercentageText;
  /**
   * Lower end of the random range, read by getAddRandomPercentage1 and stored as the first random
   * percentage.
   */
  Text          randomMinText;
  /**
   * Upper end of the random range, read by getAddRandomPercentage2 and stored as the second random
   * percentage.
   */
  Text          randomMaxText;
  /**
   * Selected means a fixed percentage is used; its Selection event switches the visible row.
   */
  Button        fixedPercentageCheckbox;

  /**
   * Mirror of the checkbox, written only by FixedPercentageToggleAdapter. save reads this field,
   * so it is current only after a Selection event has reached that adapter.
   */
  boolean       useFixedPercentage = false;

  /**
   * Creates a new {@link AddPercentagePanel}.
   */
  public AddPercentagePanel(Composite parent,
                            MaskingEvents updateNotifier) {
    // Passing true makes the base class add the warn checkbox row directly after the description
    // row.
    super(parent,
          updateNotifier,
          true);

    // Set after the base constructor because load looks up the rule's options by this value.
    this.actionType = MaskingType.ADD_PERCENTAGE_TO_NUMBER;

    ColumnScanner.addLabeledRow(this,
                                "Use fixed percentage:",
                                optionParent -> {

                                  fixedPercentageCheckbox =
                                                          new Button(optionParent,
                                                                     SWT.CHECK);
                                  // Starting state only; the default from PercentageDefaults is
                                  // applied further down once the toggle listener exists.
                                  fixedPercentageCheckbox.setSelection(false);
                                  return fixedPercentageCheckbox;
                                });

    // Both input rows live in this host, and the StackLayout shows only its topControl. The span
    // lets the host cover two columns of the panel.
    final Composite stackHost = new Composite(this,
                                              SWT.NONE);
    final StackLayout stackLayout = new StackLayout();
    stackHost.setLayout(stackLayout);
    stackHost.setLayoutData(LayoutDataBuilder.create()
        .grab(true,
              false)
        .span(2,
              1)
        .build());

    // The returned composite is the whole labelled row, kept so the toggle adapter can make it the
    // top control.
    final Composite randomPercentageRangeGroup =
                                               ColumnScanner.addLabeledRow(stackHost,
                                                                           "Percentage interval:",
                                                                           (Function<Composite, Control>)intervalParent -> {
                                                                             final Composite intervalRow =
                                                                                                         new Composite(intervalParent,
                                                                                                                       SWT.NONE);
                                                                             // Three columns hold minimum, dash and maximum;
                                                                             // unequal widths keep the dash narrow while the two
                                                                             // fields grab the space.
                                                                             intervalRow.setLayout(LayoutBuilder
                                                                                 .create()
                                                                                 .spacing(0,
                                                                                          0)
                                                                                 .columns(3)
                                                                                 .equalWidth(false)
                                                                                 .build());
                                                                             intervalRow.setLayoutData(LayoutDataBuilder
                                                                                 .create()
                                                                                 .grab(true,
                                                                                       false)
                                                                                 .build());
                                                                             randomMinText =
                                                                                           new Text(intervalRow,
                                                                                                    SWT.NONE);
                                                                             randomMinText.setLayoutData(LayoutDataBuilder
                                                                                 .create()
                                                                                 .grab(true,
                                                                                       false)
                                                                                 .build());

                                                                             // Rejects an insertion as a whole if any character
                                                                             // is outside 0 to 9. Typing "7" passes, while
                                                                             // pasting "12a" or "-5" is refused completely. A
                                                                             // deletion carries empty text, so the loop runs zero
                                                                             // times and the deletion passes.
                                                                             randomMinText
                                                                                 .addVerifyListener(l -> {
                                                                                   final String insert =
                                                                                                       l.text;

                                                                                   final char[] chars =
                                                                                                  new char[insert
                                                                                                      .length()];

                                                                                   insert.getChars(0,
                                                                                                   chars.length,
                                                                                                   chars,
                                                                                                   0);

                                                                                   for (final char c : chars) {
                                                                                     if ('0' > c
                                                                                         || c > '9') {
                                                                                       l.doit =
                                                                                              false;
                                                                                       return;

                                                                                     }
                                                                                   }
                                                                                 });
                                                                             // Refills the field with the default minimum when it
                                                                             // is left blank.
                                                                             randomMinText
                                                                                 .addFocusListener(new RandomMinFocusAdapter(this));

                                                                             // The dash only separates the two fields and holds
                                                                             // no value.
                                                                             new Label(intervalRow,
                                                                                       SWT.NONE)
                                                                                           .setText(" - ");

                                                                             randomMaxText =
                                                                                           new Text(intervalRow,
                                                                                                    SWT.NONE);
                                                                             randomMaxText.setLayoutData(LayoutDataBuilder
                                                                                 .create()
                                                                                 .grab(true,
                                                                                       false)
                                                                                 .build());

                                                                             // Same digit-only rule as the minimum field.
                                                                             randomMaxText
                                                                                 .addVerifyListener(l -> {
                                                                                   final String insert =
                                                                                                       l.text;

                                                                                   final char[] chars =
                                                                                                  new char[insert
                                                                                                      .length()];

                                                                                   insert.getChars(0,
                                                                                                   chars.length,
                                                                                                   chars,
                                                                                                   0);

                                                                                   for (final char c : chars) {
                                                                                     if ('0' > c
                                                                                         || c > '9') {
                                                                                       l.doit =
                                                                                              false;
                                                                                       return;

                                                                                     }
                                                                                   }
                                                                                 });
                                                                             // Refills the field with the default maximum when it
                                                                             // is left blank.
                                                                             randomMaxText
                                                                                 .addFocusListener(new RandomMaxFocusAdapter(this));

                                                                             return intervalRow;
                                                                           });

    // Second row of the stack, holding the single fixed percentage field.
    final Composite fixedPercentageGroup =
                                         ColumnScanner.addLabeledRow(stackHost,
                                                                     "Percentage value:",
                                                                     (Function<Composite, Control>)valueParent -> {
                                                                       fixedPercentageText =
                                                                                           new Text(valueParent,
                                                                                                    SWT.BORDER);
                                                                       fixedPercentageText
                                                                           .setLayoutData(LayoutDataBuilder
                                                                               .create()
                                                                               .grab(true,
                                                                                     false)
                                                                               .build());

                                                                       // Same digit-only rule as the range fields, so a
                                                                       // negative percentage cannot be typed.
                                                                       fixedPercentageText
                                                                           .addVerifyListener(l -> {
                                                                             final String insert =
                                                                                                 l.text;

                                                                             final char[] chars =
                                                                                            new char[insert
                                                                                                .length()];

                                                                             insert.getChars(0,
                                                                                             chars.length,
                                                                                             chars,
                                                                                             0);

                                                                             for (final char c : chars) {
                                                                               if ('0' > c
                                                                                   || c > '9') {
                                                                                 l.doit =
                                                                                        false;
                                                                                 return;

                                                                               }
                                                                             }
                                                                           });

                                                                       // Refills the field with the default fixed
                                                                       // percentage when it is left blank.
                                                                       fixedPercentageText
                                                                           .addFocusListener(new FixedPercentageFocusAdapter(this));
                                                                       return fixedPercentageText;
                                                                     });

    // Registered only now because the adapter needs both row composites and the stack host, which
    // exist only after both rows are built.
    fixedPercentageCheckbox.addSelectionListener(new FixedPercentageToggleAdapter(this,
                                                                                  stackLayout,
                                                                                  fixedPercentageGroup,
                                                                                  randomPercentageRangeGroup,
                                                                                  stackHost));

    // These setText calls fire modify events, but the modify listeners that send EXAMPLE_UPDATE
    // are added only in setupControls, so none are registered yet during construction.
    fixedPercentageText.setText(Integer.toString(PercentageDefaults.DEFAULT_FIXED_PERCENTAGE));
    randomMinText.setText(Integer.toString(PercentageDefaults.DEFAULT_RANDOM_MIN));
    randomMaxText.setText(Integer.toString(PercentageDefaults.DEFAULT_RANDOM_MAX));

    fixedPercentageCheckbox.setSelection(PercentageDefaults.DEFAULT_USE_FIXED_PERCENTAGE);
    // setSelection sends no Selection event, so the event is fired by hand. This runs the toggle
    // adapter, which sets useFixedPercentage and the top control from the default.
    fixedPercentageCheckbox.notifyListeners(SWT.Selection,
                                            null);

    // Runs after the toggle adapter, so at the end of construction the range row is the top
    // control whatever the toggle chose, while useFixedPercentage keeps the toggle's value.
    stackLayout.topControl = randomPercentageRangeGroup;
  }

  /**
   * Blank text yields the default without touching the field. Text that fails to parse is replaced
   * by the default, and the default is returned. Since only digits can be typed, failure comes
   * from overflow: "99999999999" is beyond int range, so the field is reset to the default.
   */
  public int getAddFixedPercentage() {
    final String addFixedPercentage = fixedPercentageText.getText();

    if (StringUtils.isBlank(addFixedPercentage)) {
      return PercentageDefaults.DEFAULT_FIXED_PERCENTAGE;
    }

    try {
      return Integer.parseInt(addFixedPercentage);
    } catch (final NumberFormatException nfe) {
      // This setText fires a modify event, so once setupControls has run, reading the value can
      // itself trigger an EXAMPLE_UPDATE.
      fixedPercentageText.setText(Integer.toString(PercentageDefaults.DEFAULT_FIXED_PERCENTAGE));
      return PercentageDefaults.DEFAULT_FIXED_PERCENTAGE;
    }
  }

  /**
   * Same rules as getAddFixedPercentage, for the range minimum, with DEFAULT_RANDOM_MIN as
   * fallback.
   */
  public int getAddRandomPercentage1() {
    final String addRandomPercentage1 = randomMinText.getText();

    if (StringUtils.isBlank(addRandomPercentage1)) {
      return PercentageDefaults.DEFAULT_RANDOM_MIN;
    }

    try {
      return Integer.parseInt(addRandomPercentage1);
    } catch (final NumberFormatException nfe) {
      randomMinText.setText(Integer.toString(PercentageDefaults.DEFAULT_RANDOM_MIN));
      return PercentageDefaults.DEFAULT_RANDOM_MIN;
    }
  }

  /**
   * Same rules for the range maximum, with DEFAULT_RANDOM_MAX as fallback; the two bounds are read
   * independently of each other.
   */
  public int getAddRandomPercentage2() {
    final String addRandomPercentage2 = randomMaxText.getText();

    if (StringUtils.isBlank(addRandomPercentage2)) {
      return PercentageDefaults.DEFAULT_RANDOM_MAX;
    }

    try {
      return Integer.parseInt(addRandomPercentage2);
    } catch (final NumberFormatException nfe) {
      randomMaxText.setText(Integer.toString(PercentageDefaults.DEFAULT_RANDOM_MAX));
      return PercentageDefaults.DEFAULT_RANDOM_MAX;
    }
  }

  public boolean isUseFixedPercentage() {
    return useFixedPercentage;
  }

  /**
   * The base call stores the warn setting first. The rule's options must hold an
   * AddNumericValueInfo under ADD_PERCENTAGE_TO_NUMBER, otherwise the cast or the setter calls
   * throw. Going through the getters means invalid field text is normalised in the widgets as a
   * side effect of saving.
   */
  @Override
  protected void save(MaskingRule rule) {
    super.save(rule);

    final AddNumericValueInfo info =
                                   (AddNumericValueInfo)rule.getOptions()
                                       .get(MaskingType.ADD_PERCENTAGE_TO_NUMBER);

    // Taken from the mirror field, not from the checkbox widget.
    info.setUseAddFixedPercentage(useFixedPercentage);
    info.setAddRandomPercentage1(getAddRandomPercentage1());
    info.setAddRandomPercentage2(getAddRandomPercentage2());
    info.setAddFixedPercentage(getAddFixedPercentage());
  }

  /**
   * Restores the warn setting through the base class, then fills the fields from the rule's
   * AddNumericValueInfo. That entry is looked up by actionType, which the constructor set to
   * ADD_PERCENTAGE_TO_NUMBER, the same key save uses.
   */
  @Override
  protected void load(MaskingRule rule) {
    super.load(rule);

    final AddNumericValueInfo info = (AddNumericValueInfo)rule.getOptions().get(actionType);

    fixedPercentageText.setText(Integer.toString(info.getAddFixedPercentage()));

    randomMinText.setText(Integer.toString(info.getAddRandomPercentage1()));

    randomMaxText.setText(Integer.toString(info.getAddRandomPercentage2()));
    // Written last so that the Selection event below sees the loaded state.
    fixedPercentageCheckbox.setSelection(info.isUseAddFixedPercentage());
    // Firing the event runs the toggle adapter, so the visible row and useFixedPercentage follow
    // the loaded flag; once setupControls has run, it also runs ExampleUpdateAdapter.
    fixedPercentageCheckbox.notifyListeners(SWT.Selection,
                                            null);
  }

  /**
   * Must be called after construction because it uses the widgets built there. This second
   * Selection listener on the checkbox is added after the toggle adapter, so SWT runs the toggle
   * first and useFixedPercentage is already updated when the example update is sent.
   */
  @Override
  protected void setupControls() {
    fixedPercentageCheckbox.addSelectionListener(new ExampleUpdateAdapter(this));

    // Every text change, whether typed or set by load or by a getter's fallback, asks for the
    // example to be recomputed.
    randomMaxText.addModifyListener(e -> {

      updateNotifier.handleEvent(UpdateEventType.EXAMPLE_UPDATE,
                          null);
    });

    randomMinText.addModifyListener(e -> {

      updateNotifier.handleEvent(UpdateEventType.EXAMPLE_UPDATE,
                          null);
    });

    fixedPercentageText.addModifyListener(e -> {
      updateNotifier.handleEvent(UpdateEventType.EXAMPLE_UPDATE,
                          null);
    });

    // The application name is read from AppInfo when this text is set.
    descriptionLabel.setText("This method adds to a field value a fixed percentage or a "
        + "random one defined within a given range. In case values are not set explicitly, "
        + AppInfo.getName() + " will use default values.");
  }
}
