/*
 * Builds the incremental-execution block of an export unit page. An outer stack shows either a
 * status line with a configure button, or an upgrade notice when the feature check fails. An inner
 * stack picks one of four status views from the unit config and the resume point stored for the
 * unit's id. A store listener keyed by that id, re-registered whenever the id changes, calls
 * refreshStatus. refreshStatus queues the widget update asynchronously and then calls the host's
 * onLayout and, conditionally, onReady callbacks.
 */
package t3.utils.export.incremental;

import com.google.common.base.Strings;

import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.AppInfo;
import t3.utils.Edition;
import t3.utils.Feature;
import t3.utils.HelpLinks;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.state.CopyOperation;
import t3.utils.tasks.export.resume.ExportUnitConfig;
import t3.utils.tasks.export.resume.ResumePoint;
import t3.utils.tasks.export.resume.ResumePointStore;
import t3.utils.tasks.export.resume.UnitIdChangeListener;

/**
 * Export unit page section for incremental execution.
 */
public class IncrementalSection
{
    /**
     * Shared config whose enabled flag, resume field and id drive the status text.
     * setVisible(false) also writes to it.
     */
    final ExportUnitConfig unitConfig;
    Runnable onChanged;

    private Composite rootPanel;
    private Composite unsupportedPanel;
    private Composite stackContainer;
    private StackLayout stackLayout;
    private Composite statusPanel;
    private Label noRunLabel;
    private Runnable onLayout;
    private Runnable onReady;
    private Composite toolbarPanel;

    Supplier fieldNamesSupplier;

    /**
     * Set only at the end of buildUi. refreshStatus snapshots it, so refreshes requested during
     * construction do not fire onReady.
     */
    private boolean initialized = false;
    /**
     * Inner stack that chooses among the disabled label, unconfigured label, no-run or
     * current-point label, and error panel. The outer stackLayout chooses between the toolbar and
     * the unsupported notice.
     */
    private StackLayout statusLayout;
    private Label disabledLabel;
    private Label unconfiguredLabel;
    private Composite errorPanel;
    private boolean padded;

    /**
     * Builds all widgets immediately. onLayout is called by updateFeatureVisibility and
     * refreshStatus, and onReady by refreshStatus, so both must be non-null.
     */
    public IncrementalSection(
        Composite parent,
        ExportUnitConfig unitConfig,
        Runnable onChanged,
        boolean allowVisibilityChanges,
        boolean padded,
        Runnable onLayout,
        Runnable onReady,
        Supplier fieldNamesSupplier)
    {
        this.unitConfig = unitConfig;
        this.onChanged = onChanged;
        this.onLayout = onLayout;
        this.onReady = onReady;
        this.fieldNamesSupplier = fieldNamesSupplier;
        this.padded = padded;

        buildUi(parent, allowVisibilityChanges);
    }

    private void buildUi(Composite parent, boolean allowVisibilityChanges)
    {
        rootPanel = new Composite(parent, SWT.NONE);
        // Two columns: the title and the info icon share the first row, and the stack container
        // spans both columns below them.
        rootPanel.setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).margins(0, 0).spacing(5, 8).columns(2).equalWidth(false).build());
        rootPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());
        if (padded)
            WidgetUtils.applyPadding(rootPanel, new Point(2, 1));

        Label label = new Label(rootPanel, SWT.NONE);
        // The title gains the enterprise edition name only under an enterprise license.
        label.setText(
            "Incremental execution options" +
                (AppInfo.getLicense().isEnterprise() ? " - Studio 3T " + Edition.ENTERPRISE.displayString() : ""));
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

        String description =
            "Every time you export this export unit, Studio 3T will remember the value the last document to be exported had for the chosen field.\n" +
            "On subsequent exports, Studio 3T will resume from the document with the next greater value instead of exporting all documents.\n" +
            "\n" +
            "You can hide this by clicking on the 'General export settings' button and selecting 'Hide Incremental Execution'";
        WidgetUtils.createInfoIcon(rootPanel, description)
            .setLayoutData(LayoutDataBuilder.create()
            .align(SWT.BEGINNING, SWT.CENTER)
            .build());

        stackContainer = new Composite(rootPanel, SWT.NONE);
        stackLayout = new StackLayout();
        stackContainer.setLayout(stackLayout);
        stackContainer.setLayoutData(LayoutDataBuilder.create()
            .grab(true, false)
            .align(SWT.FILL, SWT.FILL)
            .span(2, 1)
            .build());

        // The normal top control of the outer stack. The status panel spans both of its columns,
        // so the toolbar lands on the next row.
        toolbarPanel = new Composite(stackContainer, SWT.NONE);
        toolbarPanel.setLayout(LayoutBuilder.create().margins(0, 0).columns(2).build());
        toolbarPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());

        // Must run after rootPanel exists, because the status panel registers a dispose listener
        // on it.
        buildStatusPanel(toolbarPanel);

        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(toolbarPanel);
        ToolItem button = new ToolItem(toolBar, SWT.PUSH);
        button.setImage(IconLoader.load(IconName.IncrementalExecution));
        button.setText("Configure incremental execution");
        button.addSelectionListener(new ConfigureListener(this, parent));

        // The other top control, shown when the feature check fails.
        unsupportedPanel = new Composite(stackContainer, SWT.NONE);
        unsupportedPanel.setLayout(LayoutBuilder.create().margins(0, 0).build());
        unsupportedPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());
        Link link = new Link(unsupportedPanel, SWT.WRAP);
        link.setText(
            "Incremental execution is an Ultimate-only feature. To learn more about our Ultimate " +
                "license, get in touch with our Sales team at " + HelpLinks.SALES_CONTACT.asLinkText() + "."
        );
        WidgetUtils.openLinksInBrowser(link);
        link.setLayoutData(LayoutDataBuilder.swtDefaults()
            .align(SWT.FILL, GridData.BEGINNING)
            .grab(true, false)
            .build());

        // Picks the top control now that both stack children exist. It also runs onLayout during
        // construction.
        updateFeatureVisibility();

        // When the unit's id changes, the store listener moves from the old id to the new one, so
        // status updates keep following this unit.
        UnitIdChangeListener configListener = (oldId, newId) -> {
             unregisterRefreshListener(oldId);
             registerRefreshListener(newId);
             refreshStatus();
        };
        unitConfig.addIdChangeListener(configListener);
        // The id listener is removed together with the panel, so a disposed section is no longer
        // notified.
        rootPanel.addDisposeListener(e -> unitConfig.removeIdChangeListener(configListener));
        initialized = true;
    }


    private void buildStatusPanel(Composite parent)
    {
        statusLayout = new StackLayout();
        statusPanel = new Composite(parent, SWT.NONE);
        statusPanel.setLayout(statusLayout);
        statusPanel.setLayoutData(LayoutDataBuilder.create()
            .align(SWT.FILL, SWT.FILL)
            .grab(true, false)
            .span(2, 1)
            .build());

        disabledLabel = new Label(statusPanel, SWT.NONE);
        disabledLabel.setText("Incremental execution is disabled for this unit");

        unconfiguredLabel = new Label(statusPanel, SWT.NONE);
        unconfiguredLabel.setText("Incremental execution is enabled for this unit, but not currently configured");

        noRunLabel = new Label(statusPanel, SWT.WRAP);
        noRunLabel.setText("No previous incremental export executed");

        errorPanel = new Composite(statusPanel, SWT.NONE);
        errorPanel.setLayout(LayoutBuilder.create().columns(2).equalWidth(false).spacing(0, 0).margins(0, 0).build());
        errorPanel.setLayoutData(LayoutDataBuilder.create().build());
        Label image = new Label(errorPanel, SWT.NONE);
        image.setImage(IconLoader.load(IconName.Warning));
        Label errorLabel = new Label(errorPanel, SWT.NONE);
        errorLabel.setText(
            "Studio 3T failed to decrypt the resume point for this export unit. Please update the incremental execution configuration.");

        // Store notifications for this unit's id trigger refreshStatus. The dispose hook reads the
        // id at dispose time, which after an id change is the id the listener was moved to.
        registerRefreshListener(unitConfig.getId());
        rootPanel.addDisposeListener(e -> unregisterRefreshListener(unitConfig.getId()));

        // This first refresh runs before initialized is set, so it will not call onReady.
        refreshStatus();
    }

    private void registerRefreshListener(UUID id)
    {
        ResumePointStore.getInstance().addListener(id, this::refreshStatus);
    }

    private void unregisterRefreshListener(UUID id)
    {
        // Removal is by id alone.
        ResumePointStore.getInstance().removeListener(id);
    }

    public Composite getToolbarPanel()
    {
        return toolbarPanel;
    }

    public void updateFeatureVisibility()
    {
        // The casts rely on the layout data being GridData. Setting exclude keeps a hidden status
        // panel from taking layout space.
        if (AppInfo.hasFeature(Feature.PYLO))
        {
            stackLayout.topControl = toolbarPanel;
            statusPanel.setVisible(true);
            ((GridData) statusPanel.getLayoutData()).exclude = false;
        }
        else
        {
            stackLayout.topControl = unsupportedPanel;
            statusPanel.setVisible(false);
            ((GridData) statusPanel.getLayoutData()).exclude = true;
        }
        stackContainer.layout();
        rootPanel.layout();
        onLayout.run();
    }

    public void setVisible(boolean visible)
    {
        rootPanel.setVisible(visible);
        ((GridData) rootPanel.getLayoutData()).exclude = !visible;

        // Hiding also turns incremental execution off in the config, so a hidden section cannot
        // leave it enabled. Showing the section again does not re-enable it.
        if (!visible)
            unitConfig.setIncrementalEnabled(false);

        refreshStatus();
        rootPanel.layout();
    }

    /**
     * Both flags are captured on the calling thread. The widget work is queued with asyncExec and
     * checks disposal first, since the panel may be gone by the time it runs.
     */
    final void refreshStatus()
    {
        boolean wasInitialized = initialized;
        boolean copyRunning = CopyOperation.getCurrent() != null;
        WidgetUtils.asyncExec(() ->
        {
            if (rootPanel.isDisposed())
                return;
            // Checks go from coarse to fine: disabled, then no field, then the store's state.
            // Example: enabled, field _id and a valid stored point with value 42 show the text The
            // current resume point is "_id" : 42 followed by the resume sentence.
            if (!unitConfig.isIncrementalEnabled())
                statusLayout.topControl = disabledLabel;
            else if (Strings.isNullOrEmpty(unitConfig.getResumeField()))
                statusLayout.topControl = unconfiguredLabel;
            else
            {
                ResumePoint resumePoint = ResumePointStore.getInstance().getResumePoint(unitConfig.getId());
                if (resumePoint == null)
                {
                    statusLayout.topControl = noRunLabel;
                    noRunLabel.setText("No previous incremental export executed");
                }
                else
                {
                    // An invalid point shows the decryption warning panel instead of a value.
                    if (!resumePoint.isValid())
                        statusLayout.topControl = errorPanel;
                    else
                    {
                        statusLayout.topControl = noRunLabel;
                        noRunLabel.setText("The current resume point is \"" + resumePoint.getFieldName() + "\" : " + resumePoint.getValue() +
                            ". Studio 3T will resume the export from the document with the " + "next greater value.");
                    }
                }
            }

            // The inner stack, outer stack and root are laid out in that order. The outer
            // container is packed so its size follows the newly chosen status control before
            // onLayout lets the host lay out again.
            statusPanel.layout();
            stackContainer.layout();
            stackContainer.pack();
            rootPanel.layout();
            onLayout.run();
            // onReady fires only for refreshes requested after construction and while no copy
            // operation was current at request time.
            if (wasInitialized && !copyRunning)
                onReady.run();
        });
    }


}
