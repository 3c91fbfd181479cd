/*
 * Edits one index definition in a dialog. The name field, five tab panels and a background
 * checkbox all write to workingIndex, which comes from indexHolder's index via copy(). Panels
 * report edits through dialogInput's index event listener, and onIndexEvent and the name listener
 * keep the OK button's enabled state and label in step with hasChanges and isStructureUnchanged.
 * On OK, a non-structural edit of an existing index goes to saveCallback as indexHolder; otherwise
 * an IndexCreateRequest goes to applyCallback. The JSON button opens a second editor on
 * workingIndex and then reloads every control from it.
 */
package t3.eldanex.gui.index;

import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.index.editor.CollationEditor;
import t3.eldanex.gui.index.editor.GeoOptionsPanel;
import t3.eldanex.gui.index.editor.IndexDialogModel;
import t3.eldanex.gui.index.editor.IndexFieldsPanel;
import t3.eldanex.gui.index.editor.IndexJsonDialog;
import t3.eldanex.gui.index.editor.IndexOptionsPanel;
import t3.eldanex.gui.index.editor.TextIndexOptions;
import t3.eldanex.gui.index.model.IndexCreateRequest;
import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.eldanex.gui.index.model.IndexWrapper;
import t3.utils.Platform;
import t3.utils.analytics.ActivityLogger;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Dialog for editing index
 */
public class IndexEditDialog extends TrayDialog {
    
    /**
     * Base sizes before WidgetUtils.scale; Linux gets a larger base. getInitialSize and
     * getDefaultSize both use them, and configureShell also makes the initial size the shell's
     * minimum, so the dialog can grow but never shrink below it.
     */
    private static final int DIALOG_WIDTH = Platform.isLinux()? 665 : 550;
    private static final int DIALOG_HEIGHT = Platform.isLinux()? 690 : 590;

    private final IndexWrapper indexHolder;
    /**
     * All widgets and panels edit this object. indexHolder keeps its own index until OK calls
     * setIndex, so hasChanges and isStructureUnchanged can compare the edits against it.
     */
    final IndexEditorModel workingIndex;
    private Text nameText;
    private final IndexDialogModel dialogInput;
    private Composite dialogArea;

    Button backgroundCheckbox;

    Button applyButton;
    private final Consumer applyCallback;
    private final Consumer saveCallback;
    /**
     * True only while createDialogArea builds the widgets. The name listener reads it so that
     * setting the initial name does not call setEnabled on applyButton, which JFace creates later,
     * in the button bar.
     */
    boolean initializing = false;

    /**
     * Custom id for the JSON button, passed to createButton and handled in buttonPressed. It is
     * kept apart from the IDialogConstants OK and Cancel ids.
     */
    protected final static int JSON_BUTTON_ID = 100;

    IndexFieldsPanel fieldsPanel = new IndexFieldsPanel();
    IndexOptionsPanel optionsPanel = new IndexOptionsPanel();
    TextIndexOptions textOptionsPanel = new TextIndexOptions();
    GeoOptionsPanel geoOptionsPanel = new GeoOptionsPanel();
    CollationEditor collationPanel = new CollationEditor();
    
    /**
     * Constructor
     *
     * @param shell the parent shell
     */
    public IndexEditDialog(Shell shell, IndexWrapper index, IndexDialogModel model, Consumer applyCallback, Consumer saveCallback) {
        super(shell);
        this.dialogInput = model;
        this.applyCallback = applyCallback;
        this.saveCallback = saveCallback;
        this.indexHolder = index;
        // The dialog edits the result of copy() rather than the held index, so Cancel leaves
        // indexHolder untouched.
        workingIndex = indexHolder.getIndex().copy();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        initializing = true;
        dialogArea = (Composite) super.createDialogArea(parent);
        
        getShell().setText(dialogInput.getTitle());

        dialogArea.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        dialogArea.setLayout(LayoutBuilder.fillDefaults().margins(10, 10).spacing(0, 10).build());

        buildContent(dialogArea);
        initializing = false;
        return dialogArea;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        // Created first, so the JSON button sits at the far left of the button bar.
        createButton(parent, JSON_BUTTON_ID, "JSON", false);
        parent.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
        GridLayout parentLayout = (GridLayout) parent.getLayout();
        // createButton adds its own grid column for each button, but the spacer Label below does
        // not, so its column is added by hand; unequal widths let the spacer take the slack.
        parentLayout.numColumns++;
        parentLayout.makeColumnsEqualWidth = false;

        //Gobble up extra space so the remaining buttons are aligned to the right
        Label empty = new Label(parent, SWT.NONE);
        empty.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).hint(50, -1).build());

        if(Platform.isWindows()) {
            applyButton = createButton(parent, IDialogConstants.OK_ID, dialogInput.getButtonText(), true);
            applyButton.setEnabled(false);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        } else {
            //on linux and mac, button order is reversed
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
            applyButton = createButton(parent, IDialogConstants.OK_ID, dialogInput.getButtonText(), true);
            applyButton.setEnabled(false);
        }

        // When the model reports a pending change, OK starts enabled, and updateApplyButton picks
        // its label at once.
        if (dialogInput.isChanged()) {
           applyButton.setEnabled(true);
           updateApplyButton();
        }
    }
    
    @Override
    protected void buttonPressed(int buttonId) {
        switch(buttonId) {
            case IDialogConstants.OK_ID:
                // A read-only dialog treats OK as plain close: nothing is validated, saved or
                // applied.
                if (dialogInput.isReadOnly()) {
                    close();
                    return;
                }
                fieldsPanel.focusTable();
                
                // Index structure unchanged: hand the wrapper to the save callback and close without recreating
                if (!dialogInput.isCreate() && isStructureUnchanged()) {
                    indexHolder.setIndex(workingIndex);
                    saveCallback.accept(indexHolder);
                    close();
                    return;
                }
                
                // This runs only for a new index or a structural change. hasFields shows its own
                // error dialog, and the dialog stays open on failure.
                if (!isValid()) {
                    return;
                }
                // An existing index whose structure changed is dropped and recreated, after the user confirms.
                if (dialogInput.isCreate() || isStructureUnchanged()) {
                    ActivityLogger.INSTANCE.logCreateIndex();
                } else if (confirmRecreate()) {
                    return;
                } else {
                    ActivityLogger.INSTANCE.logDropAndRecreateIndex();
                }

                indexHolder.setIndex(workingIndex);
                // The last flag is true for an edit of an existing index, which tells the callback
                // this request replaces that index rather than adding a new one.
                applyCallback.accept(new IndexCreateRequest(indexHolder,dialogInput.getContext(), !dialogInput.isCreate()));
                close();
                break;
            case JSON_BUTTON_ID:
                IndexJsonDialog jsonDialog = new IndexJsonDialog(dialogArea.getShell(), workingIndex, dialogInput.isReadOnly());
                jsonDialog.open();
                // Refreshes every panel, the name and the checkbox from workingIndex, so they show
                // whatever the JSON dialog left in it.
                loadIndex(workingIndex);
                break;
            default:
                super.buttonPressed(buttonId);
        }
    }

    private boolean isValid() {
        // Short-circuits: when no fields exist, optionsPanel.validate is never run, and only the
        // no-fields error is shown.
        return hasFields() && optionsPanel.validate();
    }
    
    private void loadIndex(IndexEditorModel index) {
        fieldsPanel.refresh(index);
        optionsPanel.refresh(index);
        textOptionsPanel.refresh(index);
        geoOptionsPanel.refresh(index);
        collationPanel.refresh(index);
        
        // A null name becomes an empty string, which is what Text.setText accepts.
        nameText.setText(null != index.getName()? index.getName() : "");
        backgroundCheckbox.setSelection(index.isBackground());
    }
    private boolean confirmRecreate() {
        int selectedIndex = MessageDialogs.open(getShell(), "Edit index",
           "MongoDB indexes cannot be modified directly.\n\n"+
            "To modify an existing index, the index needs to be first dropped and then rebuilt from scratch.\n\n" +
            "Caution: If the index build then fails, the original index will still have been dropped.\n\n" +
            "Do you want to proceed?",
            5, new String[] {"Drop and recreate index", "Cancel"}, 0);
        // Any choice other than button 0, including Cancel, gives true.
        return (selectedIndex != 0);
    }

    /**
     * Build the dialog contents
     *
     * @param parent the parent
     */
    private void buildContent(Composite parent) {
        Composite namePanel = new Composite(parent, SWT.NONE);
        namePanel.setLayout(LayoutBuilder.fillDefaults().build());
        namePanel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        Label label = new Label(namePanel, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder.create().build());
        label.setText("Index name");
        label.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

        nameText = new Text(namePanel, SWT.BORDER);
        nameText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
        nameText.setEnabled(!dialogInput.isReadOnly());
        // Each keystroke writes the name straight into workingIndex, so the name counts in equals
        // and in the JSON view.
        nameText.addModifyListener((ModifyEvent e) -> {

            workingIndex.setName(nameText.getText());

            // After setup, OK is enabled only while workingIndex differs from the held index;
            // typing a name back to its old value disables it again.
            if (!initializing) {
                applyButton.setEnabled(hasChanges());
            }
            updateApplyButton();
        });

        Composite tabPanel = new Composite(parent, SWT.NONE);
        tabPanel.setLayout(LayoutBuilder.fillDefaults().build());
        tabPanel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        // The panels receive dialogInput, and this wires it to workingIndex before they are
        // created. The listener is added first so their edits reach onIndexEvent.
        dialogInput.setTarget(workingIndex);
        dialogInput.addIndexEventListener(this::onIndexEvent);

        BaseTabFolder baseTabFolder = new BaseTabFolder(tabPanel, true);
        baseTabFolder.setLayoutData(LayoutDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());

       // The null check comes after workingIndex was already dereferenced when the constructor
       // called copy() on the held index.
       if(null != workingIndex) {
           nameText.setText(null != workingIndex.getName()? workingIndex.getName() : "");
       }

        baseTabFolder.addTab("Fields", fieldsPanel.createControl(dialogInput, baseTabFolder));
        baseTabFolder.addTab("Options", optionsPanel.createContents(dialogInput, baseTabFolder));
        baseTabFolder.addTab("Text options", textOptionsPanel.createControl(dialogInput, baseTabFolder));
        baseTabFolder.addTab("Geo options", geoOptionsPanel.createControl(dialogInput, baseTabFolder));
        baseTabFolder.addTab("Collation", collationPanel.createControl(dialogInput, baseTabFolder));

        Composite backgroundPanel = new Composite(parent, SWT.NONE);
        backgroundPanel.setLayoutData(LayoutDataBuilder.create().build());
        backgroundPanel.setLayout(LayoutBuilder.fillDefaults().columns(2).build());

        backgroundCheckbox = new Button(backgroundPanel, SWT.CHECK);
        backgroundCheckbox.setText("Create in background");
        backgroundCheckbox.setEnabled(!dialogInput.isReadOnly());
        backgroundCheckbox.setSelection(workingIndex.isBackground());
        // The listener gets the whole dialog, which exposes backgroundCheckbox, workingIndex and
        // applyButton at package level.
        backgroundCheckbox.addSelectionListener(new CreateInBackgroundListener(this));
        WidgetUtils.createInfoIcon(backgroundPanel, "Set this if you want to create the index in the background.\n\n"+
                "By default, MongoDB builds indexes in the foreground, which prevents all read and write operations to the database while the index builds. " +
                "Background index construction allows read and write operations to continue while building the index. Starting in MongoDB 4.2, index " +
                "builds obtain an exclusive lock on only the collection being indexed. Refer MongoDB documentation for more information.\n\n" +
                "Background index builds take longer to complete and result in an index that is initially larger, or less compact, than an index built in the foreground. " +
                "Over time, the compactness of indexes built in the background will approach foreground-built indexes.", 400);
    }

    private void onIndexEvent(IndexEventType event) {
       // Events can arrive after the dialog has closed and its buttons are disposed; they are
       // ignored then.
       if(WidgetUtils.isDisposed(applyButton)) {
           return;
       }

        // Events never disable an already enabled OK button; they only refresh its label, since
        // the structure may have changed.
        if (applyButton.getEnabled()) {
            updateApplyButton();
            return;
        }

        if (IndexEventType.INDEX_INFO_CHANGED.equals(event)) {
            applyButton.setEnabled(hasChanges());
            updateApplyButton();
        } else if (IndexEventType.INDEX_INFO_CHANGED_FORCEFUL.equals(event)) {
            // A forceful change enables OK even when workingIndex still equals the held index.
            applyButton.setEnabled(true);
            updateApplyButton();
        }
    }

    /**
     * Get the initial size
     */
    @Override
    protected Point getInitialSize()
    {
        return new Point(WidgetUtils.scale(DIALOG_WIDTH), WidgetUtils.scale(DIALOG_HEIGHT));
    }

    protected Point getDefaultSize()
    {
        return new Point(WidgetUtils.scale(DIALOG_WIDTH), WidgetUtils.scale(DIALOG_HEIGHT));
    }

    @Override
    protected Point getInitialLocation(Point initialSize)
    {
        Shell parent = getParentShell();
        Rectangle p = parent.getBounds();
        int locationX, locationY;
        // Centres the dialog on the parent. Example: parent x=100, width=1200, dialog width 550
        // gives (1200-550)/2+100 = 425.
        locationX = (p.width-initialSize.x)/2+p.x;
        locationY = (p.height-initialSize.y)/2+p.y;
        return new Point(locationX, locationY);
    }
    
    protected boolean isResizable() {
        return true;
    }
    
    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setMinimumSize(getInitialSize());
    }


    public boolean hasFields() {
        // Shows an error dialog as a side effect when the index has no field names, so callers
        // should call it only when they want the user told.
        boolean hasFields = CollectionUtils.isNotEmpty(workingIndex.getFieldNames());

        if (!hasFields) {
            MessageDialogs.showError(getShell(), "Invalid data", "No fields are added to create the index.");
        }

        return hasFields;

    }

    public boolean hasChanges() {
        // Compares the edited copy with the held index by equals; the result drives OK's enabled
        // state.
        return !workingIndex.equals(indexHolder.getIndex());
    }

    public boolean isStructureUnchanged() {
        // hasSameStructure decides whether an existing index can be saved in place or must be
        // dropped and recreated.
        return workingIndex.hasSameStructure(indexHolder.getIndex());
    }

    final void updateApplyButton() {
       if(WidgetUtils.isDisposed(applyButton)) {
           return;
       }
        // Reads "Apply changes" only when editing an existing index without structural change;
        // otherwise it shows the model's button text.
        applyButton.setText(isStructureUnchanged() && !dialogInput.isCreate() ? "Apply changes" : dialogInput.getButtonText());
        // The new label can change the button's width, so the whole bar is laid out again to keep
        // the buttons right-aligned.
        applyButton.getParent().layout(true,true);
    }

}
