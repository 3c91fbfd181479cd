/*
 * Shows a preferences window with one tab per settings page and commits all pages together on OK.
 * showPreferences is the entry point: it keeps a single live dialog in a static field and builds a
 * new one with the license category and start tab. It can also preselect a JDBC driver group.
 * createDialogArea fills the tab list and create selects the start tab. okPressed validates every
 * page in two passes before saving the shared AppSettings and applying the collection-history
 * setting.
 */
package t3.utils.gui.preferences;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.common.license.License;
import t3.common.license.LicenseManager;
import t3.eldanex.gui.history.CollectionTabs;
import t3.sqlnosql.SqlFormat;
import t3.utils.AppInfo;
import t3.utils.settings.AppSettings;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.analytics.ActivityLogger;
import t3.utils.connman.intellishell.IntelliShellPreferenceSection;
import t3.utils.connman.ui.BackupToolsPage;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;

public class PreferencesDialog extends BaseDialog
{
    @Override
    protected Button getButton(int id)
    {
        return super.getButton(id);
    }

    /**
     * Kept in fields because okPressed and showPreferences reach these pages directly;
     * jdbcDriversPage and collectionHistoryPage stay null when their tab is not added.
     */
    private GeneralPreferencesPage2 generalPage;
    private JdbcDriversPage jdbcDriversPage;
    private CollectionHistoryPage collectionHistoryPage;

    private final LicenseType licenseType;
    private final PreferenceTab initialTab;

    /**
     * Entries in tab order. create relies on position i here being tab i in tabFolder, which holds
     * because createDialogArea adds tabs to the folder in list order.
     */
    private final List tabs = new ArrayList();
    private BaseTabFolder tabFolder;
    /**
     * The dialog shown by showPreferences, or null when none is open; being static, it is shared
     * by all callers.
     */
    private static PreferencesDialog openInstance;

    private PreferencesDialog(final Shell parentShell, final LicenseType licenseType, final PreferenceTab initialTab)
    {
        super(parentShell);

        this.initialTab = initialTab;
        this.licenseType = licenseType;
    }

    @Override
    protected void configureShell(final Shell shell)
    {
        super.configureShell(shell);

        shell.setText("Preferences");
        shell.setMinimumSize(WidgetUtils.scale(400), WidgetUtils.scale(200));
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent)
    {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    /**
     * Once the base create has built the tabs, selects the one matching initialTab. MONGODUMP and
     * MONGORESTORE select the MONGOTOOLS tab instead and tell its BackupToolsPage which one was
     * asked for through setObserver. A null initialTab leaves the selection as it was.
     */
    @Override
    public void create()
    {
        super.create();
        if (initialTab != null)
        {
            for (int i = 0; i < tabs.size(); i++)
            {
                final PreferenceTabEntry entry = (PreferenceTabEntry)tabs.get(i);
                if (entry.tab.equals(initialTab))
                {
                    tabFolder.setSelection(i);
                }
                else if (entry.tab.equals(PreferenceTab.MONGOTOOLS) && (initialTab.equals(PreferenceTab.MONGORESTORE) || initialTab.equals(PreferenceTab.MONGODUMP)))
                {
                    tabFolder.setSelection(i);
                    ((BackupToolsPage)entry.page).setObserver(initialTab);
                }
            }
        }
        getShell().setFocus();
    }

    /**
     * Pages are created in a fixed order, which is both the tab order and the validation order.
     * The JDBC tab is added only when AppInfo reports a non-commercial build, and the collection
     * history tab only when CollectionTabs is enabled.
     */
    @Override
    protected Control createDialogArea(final Composite parent)
    {
        final Composite root = (Composite)super.createDialogArea(parent);

        root.setLayout(LayoutBuilder.create()
                .columns(1)
                .equalWidth(false)
                .margins(10, 10)
                .spacing(10, 10)
                .build());

        tabFolder = new BaseTabFolder(root, false);
        tabFolder.setLayoutData(LayoutDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .grab(true, true)
                .build());

        generalPage = new GeneralPreferencesPage2();
        tabs.add(new PreferenceTabEntry(PreferenceTab.GENERAL, generalPage));
        tabs.add(new PreferenceTabEntry(PreferenceTab.APPEARANCE, new AppearancePreferences()));
        tabs.add(new PreferenceTabEntry(PreferenceTab.INTELLISHELL, new IntelliShellPreferenceSection()));
        tabs.add(new PreferenceTabEntry(PreferenceTab.MONGOTOOLS, new BackupToolsPage()));

        if (!AppInfo.getInstance().isCommercial())
        {
            jdbcDriversPage = new JdbcDriversPage();
            tabs.add(new PreferenceTabEntry(PreferenceTab.JDBC_DRIVERS, jdbcDriversPage));
        }

        tabs.add(new PreferenceTabEntry(PreferenceTab.LEGACY_UUID, new UuidEncodingPanel()));
        tabs.add(new PreferenceTabEntry(PreferenceTab.BACKGROUND, new ParallelOperationsPage()));
        tabs.add(new PreferenceTabEntry(PreferenceTab.NETWORK, new NetworkPreferencesPage()));
        tabs.add(new PreferenceTabEntry(PreferenceTab.SECURITY, new EncryptionPage()));
        tabs.add(new PreferenceTabEntry(PreferenceTab.KEYMAP, new KeymapPreferences()));
        tabs.add(new PreferenceTabEntry(PreferenceTab.UPDATES, new GeneralPreferencesPage(licenseType)));

        if (CollectionTabs.isEnabled())
        {
            collectionHistoryPage = new CollectionHistoryPage();
            tabs.add(new PreferenceTabEntry(PreferenceTab.COLLECTION_HISTORY, collectionHistoryPage));
        }

        for (final Iterator it = tabs.iterator(); it.hasNext(); )
        {
            final PreferenceTabEntry entry = (PreferenceTabEntry)it.next();
            // The returned control is kept in the entry because showPageError selects a tab by
            // that control.
            entry.control = entry.page.createControl(tabFolder);
            tabFolder.addTab(entry.tab.getName(), entry.control);
            if (entry.tab.equals(initialTab))
            {
                tabFolder.selectControl(entry.control);
            }
        }

        // Next and previous tab shortcuts are bound on the root composite and move through the
        // folder by page traversal.
        final ShortcutRegistry shortcuts = new ShortcutRegistry();
        shortcuts.bind(Action2.MAIN_MENU_VIEW_NEXT_TAB).then(() -> tabFolder.traverse(SWT.TRAVERSE_PAGE_NEXT));
        shortcuts.bind(Action2.MAIN_MENU_VIEW_PREVIOUS_TAB).then(() -> tabFolder.traverse(SWT.TRAVERSE_PAGE_PREVIOUS));
        ShortcutBinder.bind(root, shortcuts);
        return root;
    }

    @Override
    protected void refresh()
    {
        for (final Iterator i = tabs.iterator(); i.hasNext();)
        {
            final PreferenceTabEntry entry = (PreferenceTabEntry)i.next();
            entry.page.refresh();
        }
    }

    @Override
    protected void cancelPressed()
    {
        super.cancelPressed();
    }

    /**
     * Commits only when every page passes. The first pass calls validate and the second calls
     * validateFinal on all pages, so every page's plain check runs before any final check. The
     * first non-null error selects its tab, is shown, and returns with the dialog still open. An
     * exception while saving or applying is logged and shown, and the dialog also stays open,
     * because super.okPressed is not reached.
     */
    @Override
    protected void okPressed()
    {
        try
        {
            for (final Iterator i = tabs.iterator(); i.hasNext();)
            {
                final PreferenceTabEntry entry = (PreferenceTabEntry)i.next();
                final ValidationError error = entry.page.validate();
                if (error != null)
                {
                    showPageError(entry.control, error);
                    return;
                }
            }
            for (final Iterator i = tabs.iterator(); i.hasNext();)
            {
                final PreferenceTabEntry entry = (PreferenceTabEntry)i.next();
                final ValidationError error = entry.page.validateFinal();
                if (error != null)
                {
                    showPageError(entry.control, error);
                    return;
                }
            }
            // Save all preferences and options in the AppSettings
            AppSettings.getInstance().save();
            // Handle Collection History
            if (collectionHistoryPage != null) {
                // Runs after AppSettings is saved; when both wasEnabledTo checks are false, the
                // collection tabs are left as they are.
                if (collectionHistoryPage.wasEnabledTo(false)) {
                    CollectionTabs.disable();
                } else if (collectionHistoryPage.wasEnabledTo(true)) {
                    ActivityLogger.INSTANCE.logCollectionHistoryEnabledViaPrefTabGlobally();
                    CollectionTabs.enable();
                }
            }
            super.okPressed();
        }
        catch (final Exception ex)
        {
            Logger.error(ex);
            MessageDialogs.showError(getShell(), "Error", ex);
        }
    }

    /**
     * Switches to the tab holding the failing page before showing the message, then runs the
     * error's focusAction if it has one.
     */
    private void showPageError(final Composite control, final ValidationError error)
    {
        tabFolder.selectControl(control);
        MessageDialogs.showError(getShell(), error.title, error.description);
        if (error.focusAction != null)
        {
            error.focusAction.run();
        }
    }

    /**
     * Same as the three-argument form with no SQL target, so no driver group is preselected.
     */
    public static void showPreferences(final Shell shell, final PreferenceTab initialTab)
    {
        showPreferences(shell, initialTab, null);
    }

    /**
     * Trial and commercial licenses both count as CommercialLicenseUser. If a dialog is already
     * open, it is activated and this request, start tab included, is ignored; a busy parent shell
     * also returns without showing anything.
     */
    public static void showPreferences(final Shell shell, final PreferenceTab initialTab, final SqlFormat sqlTarget)
    {
        final License lic = new LicenseManager().getLicense();
        final LicenseType licenseType;
        if (lic.isTrial() || lic.isCommercial())
        {
            licenseType = LicenseType.CommercialLicenseUser;
        }
        else
        {
            licenseType = LicenseType.NonCommercialLicenseUser;
        }

        if (openInstance != null)
        {
            openInstance.getShell().setActive();
            return;
        }
        if (WidgetUtils.isBusy(shell))
        {
            return;
        }
        // create runs before open so the pages exist when a driver group is preselected below.
        openInstance = new PreferencesDialog(shell, licenseType, initialTab);
        openInstance.create();

        // Preselection needs a SQL target, the JDBC_DRIVERS start tab and a JDBC page, which is
        // absent in commercial builds. DB2, the three Oracle variants and Sybase each map to a
        // driver group; any other target selects nothing.
        if (sqlTarget != null && initialTab.equals(PreferenceTab.JDBC_DRIVERS) &&
            openInstance.jdbcDriversPage != null)
        {
            switch (sqlTarget)
            {
                case DB2:
                {
                    openInstance.jdbcDriversPage.selectDb2Drivers();
                    break;
                }
                case ORACLE_12_2C_PLUS:
                case ORACLE_12C:
                case ORACLE:
                {
                    openInstance.jdbcDriversPage.selectOracleDrivers();
                    break;
                }
                case SYBASE:
                {
                    openInstance.jdbcDriversPage.selectSybaseDrivers();
                    break;
                }
            }
        }
        // The static field is cleared in finally, whether open returns or throws, so a later call
        // can build a new dialog.
        try
        {
            openInstance.open();
        }
        finally
        {
            openInstance = null;
        }
    }
}
