package t3.utils.export.imports;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.AppInfo;
import t3.utils.HelpLinks;
import t3.utils.TextUtils2;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.dialog.RadioOption;
import t3.utils.export.dialog.RadioOptionBuilder;
import t3.utils.export.dialog.RadioOptionGroup;
import t3.utils.gui.wizard.BaseWizard;
import t3.utils.gui.wizard.WizardPage;
import t3.utils.settings.SettingsKey;
import t3.utils.settings.SettingsRegistry;

/**
 * The import wizard: one page of import kinds; the last choice is kept in the "ImportWizard"
 * settings.
 */
public class ImportOptions extends BaseWizard {

    private static final String LAST_KEY = "lastSelectedImportType";

    private final SettingsKey settings = SettingsRegistry.getInstance().node("ImportWizard");
    private ImportChoice result;

    public ImportOptions() {
        setWindowTitle("Import");
        String last = settings.get(LAST_KEY, ImportChoice.JSON.name());
        result = ImportChoice.valueOf(last);
    }

    public ImportChoice getResult() {
        return result;
    }

    @Override
    public void addPages() {
        addPage(new WizardPage("import_type_page") {
            {
                setTitle("Import source");
                setDescription("Please choose what to import");
            }

            @Override
            protected void createPageContent(Composite parent) {
                parent.setLayout(LayoutBuilder.create().margins(0, 0).build());
                setHeader(parent, getTitle(), getDescription());
                RadioOptionGroup group = new RadioOptionGroup(parent, SWT.NONE);
                group.setLayout(LayoutBuilder.create().margins(15, 15, 0, 6).spacing(-1, 15).build());
                group.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
                for (ImportChoice choice : ImportChoice.values()) {
                    boolean active = choice.getFeature() == null || AppInfo.hasFeature(choice.getFeature());
                    RadioOption option = new RadioOption(group, RadioOptionBuilder.create(choice.getTitle(),
                            choice.getDescription()).withLinkText(active ? ""
                                    : TextUtils2.asLink(HelpLinks.linkFor(choice.getFeature(), "import-wizard"))).build());
                    option.setEnabled(active);
                    option.setChecked(choice == result);
                    option.addListener(e -> {
                        result = choice;
                        settings.put(LAST_KEY, choice.name());
                    });
                }
                setControl(parent);
            }
        });
    }
}
