/*
 * Shows a resizable JFace dialog in which the user turns incremental execution on or off for an
 * export unit and picks the field and resume point to continue from. The constructor only stores
 * its inputs. createDialogArea builds the unit radio pair and the resume section, then
 * setIncrementalEnabled derives every enabled and selected state from the stored flag, the current
 * resume point and the head of the previous-points deque. updateOkButton enables OK only when a
 * field name is present and copies that name into resumeField. The points viewer's change handler
 * also writes resumeField and resumePoint, and callers read both through the getters after the
 * dialog closes.
 */
package t3.utils.export.incremental;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.document.FieldType;
import t3.utils.gui.ChoiceCombo;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.tasks.export.resume.ResumePoint;

public class IncrementalDialog extends Dialog
{
    /**
     * Raw list of field types, filled once at class load.
     */
    static final ArrayList indexableTypes = new ArrayList();

    private boolean incrementalEnabled;
    /**
     * Field names offered in the combo. When the set is empty, a free-text box is built instead,
     * so exactly one of fieldText and fieldCombo is non-null after construction.
     */
    private Set detectedFields;
    /**
     * Earlier resume points. Only the head element's validity decides whether the select-point
     * radio and the viewer are usable, and null is treated like empty.
     */
    private Deque previousResumePoints;
    /**
     * Current resume point. A valid one disables the field inputs, and choosing an entry in the
     * viewer replaces it.
     */
    ResumePoint resumePoint;
    /**
     * Chosen field name. It starts as the previous field and is overwritten by updateOkButton from
     * the field input or by the viewer's change handler, whichever ran last.
     */
    String resumeField;

    private Composite resumePanel;
    private Button disableButton;
    private Button enableButton;
    private Composite previousPointsPanel;
    /**
     * Stays true until createDialogArea finishes, so the field widgets' modify listeners skip
     * updateOkButton while the dialog is still being built.
     */
    private boolean initializing = true;
    private Button selectPointButton;

    Text fieldText;
    Combo fieldCombo;
    private Button freshStateButton;
    ChoiceCombo previousPointsViewer;

    static
    {
        indexableTypes.add(FieldType.STRING);
        indexableTypes.add(FieldType.SYMBOL);
        indexableTypes.add(FieldType.NUMBER);
        indexableTypes.add(FieldType.NUMBER_INT);
        indexableTypes.add(FieldType.NUMBER_LONG);
        indexableTypes.add(FieldType.NUMBER_DECIMAL);
        indexableTypes.add(FieldType.DATE);
        indexableTypes.add(FieldType.TIMESTAMP);
        indexableTypes.add(FieldType.OBJECT_ID);
        indexableTypes.add(FieldType.BOOLEAN);
        indexableTypes.add(FieldType.BINARY);
        indexableTypes.add(FieldType.DBREF);
        // Sorting replaces insertion order, so the final order depends only on each type's
        // description text.
        indexableTypes.sort(Comparator.comparing(FieldType::getDescription));
    }

    /**
     * Only stores the arguments. No widgets exist until the dialog opens, so setIncrementalEnabled
     * must not run before createDialogArea has built the controls it touches.
     */
    public IncrementalDialog(
        Shell shell,
        Set detectedFields,
        boolean enabled,
        String previousResumeField,
        ResumePoint currentResumePoint,
        Deque pPreviousResumePoints)
    {
        super(shell);

        this.detectedFields = detectedFields;
        this.incrementalEnabled = enabled;
        this.resumeField = previousResumeField;
        this.resumePoint = currentResumePoint;
        this.previousResumePoints = pPreviousResumePoints;
    }

    @Override
    protected Control createContents(Composite parent)
    {
        getShell().setText("Incremental execution options");
        // JFace builds the dialog area and then the button bar inside super.createContents, so the
        // OK button exists only after this call. updateOkButton is repeated here to give the
        // button its initial state.
        Control contents = super.createContents(parent);
        updateOkButton();
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite result = new Composite(parent, SWT.NONE);
        result.setLayout(LayoutBuilder.create()
            .spacing(-1, 10)
            .margins(15, 13)
            .build());
        result.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .grab(true, true)
            .hint(475, -1)
            .build());

        buildUnitSection(result);
        WidgetUtils.addSeparator(result);

        buildResumeSection(result);
        // This separator goes on the dialog's own composite after this area, not inside result.
        WidgetUtils.addSeparator(parent);

        // The initial flag is applied only after both sections exist, because
        // setIncrementalEnabled touches the radios, the resume panel and the point controls.
        setIncrementalEnabled(this.incrementalEnabled);

        initializing = false;

        return result;
    }

    private void buildUnitSection(Composite parent)
    {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(LayoutBuilder.create().margins(0, 0).spacing(-1, 10).build());
        panel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        Label titleLabel = new Label(panel, SWT.NONE);
        titleLabel.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        titleLabel.setText("Unit configuration");

        disableButton = new Button(panel, SWT.RADIO);
        disableButton.setText("Disable incremental execution for this unit");
        enableButton = new Button(panel, SWT.RADIO);
        enableButton.setText("Enable incremental execution for this unit");

        // Each radio gets its own listener object, which holds a reference to this dialog.
        disableButton.addSelectionListener(new DisableListener(this));
        enableButton.addSelectionListener(new EnableListener(this));
    }

    /**
     * Syncs both unit radios and the stored flag, then derives the state of the resume controls.
     * The recursive enable runs first, and the finer settings below override it. When disabling,
     * the block is skipped and everything in the resume panel stays disabled. Example: enabling
     * with a valid current point and a valid head of previous points leaves fresh unselected, the
     * field input disabled, the select radio selected and the viewer enabled.
     */
    final void setIncrementalEnabled(boolean enabled)
    {
        disableButton.setSelection(!enabled);
        enableButton.setSelection(enabled);
        this.incrementalEnabled = enabled;
        WidgetUtils.setEnabledRecursively(this.resumePanel, enabled);

        boolean hasPreviousPoints =
            this.previousResumePoints != null && !this.previousResumePoints.isEmpty();

        // The short-circuit order guards getFirst. It is reached only when the deque is non-null
        // and non-empty, since getFirst throws on an empty deque.
        this.selectPointButton.setEnabled(enabled && hasPreviousPoints &&
            ((ResumePoint) this.previousResumePoints.getFirst()).isValid());
        this.freshStateButton.setEnabled(enabled);

        // isEnabled reads the flag that was just set, so this block runs only when enabling.
        if (isEnabled())
        {
            // Fresh state is preselected when there is no usable current point. The same condition
            // enables whichever field input exists.
            this.freshStateButton.setSelection(
                this.resumePoint == null || !this.resumePoint.isValid());
            if (this.fieldCombo != null)
                this.fieldCombo.setEnabled(this.resumePoint == null || !this.resumePoint.isValid());
            if (this.fieldText != null)
                this.fieldText.setEnabled(this.resumePoint == null || !this.resumePoint.isValid());
            // The select radio also needs a current point. A valid head with no current point
            // leaves the radio unselected.
            this.selectPointButton.setSelection(this.resumePoint != null && hasPreviousPoints &&
                ((ResumePoint) this.previousResumePoints.getFirst()).isValid());
            this.previousPointsViewer.setEnabled(hasPreviousPoints &&
                ((ResumePoint) this.previousResumePoints.getFirst()).isValid());
        }

        updateOkButton();
    }

    private void buildResumeSection(Composite parent)
    {
        Label titleLabel = new Label(parent, SWT.NONE);
        titleLabel.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        titleLabel.setText("Resume point options");

        this.resumePanel = new Composite(parent, SWT.NONE);
        this.resumePanel.setLayout(LayoutBuilder.create().margins(0, 0).spacing(-1, 10).build());
        this.resumePanel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        this.freshStateButton = new Button(this.resumePanel, SWT.RADIO);
        this.freshStateButton.setText("Start from a fresh state");
        this.freshStateButton.addSelectionListener(new FreshStateListener(this));

        Composite textPanel = new Composite(this.resumePanel, SWT.NONE);
        textPanel.setLayout(LayoutBuilder.create().margins(0, 0).spacing(5, 10).build());
        textPanel.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .indent(20, -1)
            .grab(true, true)
            .build());

        Label label = new Label(textPanel, SWT.WRAP);
        label.setText(
            "Type the name of a unique and sortable field to use for incremental execution, or pick one of the automatically detected " + "fields:");
        label.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER)
            .grab(true, false)
            .build());

        // With no detected fields the user types the name. The text box defaults to _id when no
        // previous field is given.
        if (this.detectedFields.isEmpty())
        {
            this.fieldText = new Text(textPanel, SWT.BORDER);
            this.fieldText.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build());
            if (Strings.isNullOrEmpty(this.resumeField))
                this.fieldText.setText("_id");
            else
                this.fieldText.setText(this.resumeField);
            this.fieldText.addModifyListener(e ->
            {
                if (initializing)
                    return;
                updateOkButton();
            });
        }
        else
        {
            // The combo has no READ_ONLY style, so a name outside the detected set can still be
            // typed.
            this.fieldCombo = new Combo(textPanel, SWT.BORDER);
            this.fieldCombo.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build());
            // Items follow the set's iteration order.
            List options = new ArrayList(this.detectedFields);
            this.fieldCombo.setItems((String[]) options.toArray(new String[0]));
            // When there is no previous field, _id is selected. indexOf gives -1 if _id was not
            // detected, and SWT ignores out-of-range indices, so the combo is left empty. A
            // previous field outside the detected set is shown as typed text.
            if (Strings.isNullOrEmpty(this.resumeField))
                this.fieldCombo.select(options.indexOf("_id"));
            else if (this.detectedFields.contains(this.resumeField))
                this.fieldCombo.select(options.indexOf(this.resumeField));
            else if (!Strings.isNullOrEmpty(this.resumeField))
                this.fieldCombo.setText(this.resumeField);
            this.fieldCombo.addModifyListener(e ->
            {
                if (initializing)
                    return;
                updateOkButton();
            });

        }

        this.selectPointButton = new Button(this.resumePanel, SWT.RADIO);
        this.selectPointButton.setText("Select a resume point:");
        this.selectPointButton.addSelectionListener(new ResumePointListener(this));

        this.previousPointsPanel = new Composite(this.resumePanel, SWT.NONE);
        this.previousPointsPanel.setLayout(LayoutBuilder.create().margins(0, 0).spacing(5, 10).build());
        this.previousPointsPanel.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .indent(20, -1)
            .grab(true, true)
            .build());

        label = new Label(this.previousPointsPanel, SWT.WRAP);
        label.setText(
            "Select one of the previous resume points. Studio 3T will resume the next export from the document with the next greatest value.");
        label.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER)
            .grab(true, false)
            .build());

        this.previousPointsViewer = new ChoiceCombo(this.previousPointsPanel, (Function<ResumePoint, String>) ResumePoint::getDisplayText);
        this.previousPointsViewer.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.CENTER)
            .grab(true, false)
            .build());
        // Choices are filled only when the head point is valid, otherwise the viewer stays empty.
        // The head is passed as the initial selection.
        if (this.previousResumePoints != null && !this.previousResumePoints.isEmpty() &&
            ((ResumePoint) this.previousResumePoints.getFirst()).isValid())
        {
            this.previousPointsViewer.setChoices(new ArrayList(this.previousResumePoints), (ResumePoint)
                this.previousResumePoints.getFirst());
        }


        // Picking a point replaces both the current point and the field name, so the field always
        // matches the chosen point.
        this.previousPointsViewer.setOnChange((Consumer<ResumePoint>) resumePoint ->
        {
            this.resumeField = resumePoint.getFieldName();
            this.resumePoint = resumePoint;
        });
    }

    /**
     * When incremental execution is disabled, OK is always enabled. Otherwise OK needs a non-empty
     * name in whichever field widget exists, and that name is copied into resumeField. Example:
     * with the enable radio on and the text box holding ts, resumeField becomes ts and OK is
     * enabled. Clearing the box disables OK but keeps the earlier name in resumeField.
     */
    private void updateOkButton()
    {
        Button okButton = getButton(Window.OK);
        if (WidgetUtils.isDisposed(okButton))
            return;
        if (this.disableButton.getSelection())
            okButton.setEnabled(true);
        else
        {
            if (this.fieldText != null)
            {
                if (Strings.isNullOrEmpty(this.fieldText.getText()))
                    okButton.setEnabled(false);
                else
                {
                    this.resumeField = this.fieldText.getText();
                    okButton.setEnabled(true);
                }
            }
            else if (this.fieldCombo != null)
            {
                if (Strings.isNullOrEmpty(this.fieldCombo.getText()))
                    okButton.setEnabled(false);
                else
                {
                    this.resumeField = this.fieldCombo.getText();
                    okButton.setEnabled(true);
                }
            }
        }
    }

    @Override
    protected boolean isResizable()
    {
        return true;
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        // The minimum width matches the area's 475 width hint, and both values are passed through
        // WidgetUtils.scale.
        newShell.setMinimumSize(WidgetUtils.scale(475), WidgetUtils.scale(400));
    }

    /**
     * The getters return whatever the last edits left, so read them after the dialog returns.
     */
    public String getResumeField()
    {
        return resumeField;
    }

    public ResumePoint getResumePoint()
    {
        return resumePoint;
    }

    public boolean isEnabled()
    {
        return this.incrementalEnabled;
    }

}
