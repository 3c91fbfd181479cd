/*
 * Builds the wizard page that collects a first name, last name and optional telephone number, then
 * registers them with the license service when Next is pressed. buildContent creates the widgets
 * and stores them in fields that canFlipToNextPage and onNext later read, so it must run before
 * either of them. Edits to the name fields ask the wizard container to refresh its buttons, which
 * re-queries canFlipToNextPage. onNext records the registration outcome in a public flag and, for
 * a standalone wizard, refreshes the license state before deferring to the base class.
 */
package t3.eldanex.gui.activation;

import com.google.common.io.Resources;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.common.license.LicenseManager;
import t3.common.license.account.LicenseCheck;
import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.activation2.CountryEntry;
import t3.utils.AppInfo;
import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ChoiceCombo;
import t3.utils.gui.LayoutHelper;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

public class PersonalInfoPage extends RegistrationPage {

    private Text firstName_text;

    private Text lastName_text;

    private ChoiceCombo countryCode_combo;

    private Text phoneNumber_text;

    /**
     * Set by onNext: true once register returns and any standalone license refresh completes,
     * false if either throws. It stays false until onNext first runs.
     */
    public boolean registrationSucceeded;

    @Override
    RegistrationStep getStep() {
        return RegistrationStep.LoginRegister;
    }

    @Override
    Image getPageImage() {
        return IconLoader.load(IconName.RegistrationCompleteRegistration);
    }

    @Override
    public String getPageName() {
        return "PersonalInfoPage";
    }

    @Override
    protected void buildContent(Composite content) {

        Composite items = new Composite(content, SWT.NONE);
        items.setLayout(LayoutBuilder.create().margins(0, 10).build());
        items.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        addTitle(items, "Complete your registration");

        Composite items2 = new Composite(items, SWT.NONE);
        items2.setLayout(LayoutBuilder.create().columns(2).equalWidth(true).build());
        items2.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        new Label(items2, SWT.NONE).setText("First Name *");
        new Label(items2, SWT.NONE).setText("Last Name *");

        firstName_text = WidgetFactory.TEXT.create(items2);
        firstName_text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Refreshing the buttons makes the wizard call canFlipToNextPage again, so Next is enabled
        // as soon as both names hold text.
        firstName_text.addModifyListener(event -> getActivationWizard().getContainer().updateButtons());

        lastName_text = WidgetFactory.TEXT.create(items2);
        lastName_text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        lastName_text.addModifyListener(event -> getActivationWizard().getContainer().updateButtons());

        Label phoneNumberLabel = new Label(items2, SWT.NONE);
        phoneNumberLabel.setText("Telephone number");
        phoneNumberLabel.setLayoutData(LayoutDataBuilder.create().span(2, 1).build());

        Composite phone_composite = new Composite(items2, SWT.NONE);
        phone_composite.setLayout(LayoutBuilder.create().columns(2).build());
        phone_composite.setLayoutData(LayoutDataBuilder.create().span(2, 1).build());

        // The placeholder is added first so it is the top entry. Country entries from the bundled
        // JSON follow in file order.
        List<CountryEntry> countryEntryList = new ArrayList();
        countryEntryList.add(CountryEntry.createCountryPlaceholder());
        String jsonData;
        try {
            // Expects a JSON array of objects, each holding string fields name and code. Any
            // failure, such as a missing resource or field, is logged and the entries added so far
            // are kept, so the combo may hold only the placeholder.
            jsonData = Resources.toString(
                    Resources.getResource("t3/inappregistration/country-codes.json"), StandardCharsets.UTF_8);
            JsonArray jsonArray = new JsonParser().parse(jsonData).getAsJsonArray();
            for (JsonElement el : jsonArray) {
                JsonObject obj = el.getAsJsonObject();
                String name = obj.get("name").getAsString();
                String code = obj.get("code").getAsString();
                CountryEntry ce = new CountryEntry(code, name);
                countryEntryList.add(ce);
            }
        } catch (Exception e) {
            Logger.error(e, "Couldn't load country codes");
        }

        countryCode_combo = new ChoiceCombo<>(phone_composite, countryEntryList, CountryEntry::toString);
        countryCode_combo.setLayoutData(LayoutDataBuilder.create().grab(false, false).hint(140, -1).build());

        phoneNumber_text = WidgetFactory.TEXT.create(phone_composite);
        phoneNumber_text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Runs on every insertion, where event.text is the text being typed or pasted. Empty text,
        // as from a deletion, is always allowed. One bad character rejects the whole insertion, so
        // pasting 555-12a adds nothing, while 555 12-34 is accepted.
        phoneNumber_text.addVerifyListener(event -> {
            String inputText = event.text;
            if (!inputText.isEmpty()) {
                for (char c : inputText.toCharArray()) {
                    if (!(Character.isDigit(c) || Character.isWhitespace(c) || c == '-')) {
                        event.doit = false;
                        break;
                    }
                }
            }
        });

        // The first spacer spans two columns and grabs space in both directions. It takes the
        // spare vertical room, so the privacy link is pushed to the bottom of the page.
        Composite spacer1 = new Composite(content, SWT.NONE);
        spacer1.setLayout(LayoutHelper.gridLayout(1));
        spacer1.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, true).build());
        Composite spacer2 = new Composite(content, SWT.NONE);
        spacer2.setLayout(LayoutHelper.gridLayout(1));
        spacer2.setLayoutData(LayoutDataBuilder.create().build());

        Link privacyLink = new Link(content, SWT.NONE);
        privacyLink.setText("By clicking Next you agree to the Example Corp <a href=\"" + HelpLinks.PRIVACY_POLICY +
                "\">Privacy Policy</a>. We will\n" +
                "use your details to contact you about our products, solutions and events. To\n" +
                "stop hearing from us, use the unsubscribe links in our emails, or let us know.");
        WidgetUtils.openLinksInBrowser(privacyLink);
    }

    @Override
    public boolean canFlipToNextPage() {
        // Only emptiness is checked, so a name made only of spaces passes. The phone number is
        // optional and plays no part here.
        return !firstName_text.getText().isEmpty() && !lastName_text.getText().isEmpty();
    }

    @Override
    public boolean onNext() {
        try {
            // The selected entry's name, or an empty string when nothing is selected, is joined
            // directly to the trimmed phone number with no separator.
            CountryEntry country = (CountryEntry) countryCode_combo.getSelection();
            LicenseCheck.getInstance().register(
                    firstName_text.getText(),
                    lastName_text.getText(), (country == null ? "" : country.getName()) + phoneNumber_text.getText().trim());

            registrationSucceeded = true;

            // The flag is set before this block, so an exception while refreshing the license
            // still lands in the catch and resets the flag to false.
            if(getActivationWizard().isStandalone()){
                new LicenseManager().update(true);
                AppInfo.refreshLicense();
                AppWindow.getInstance().onLicenseChange();
            }

        } catch (Exception e) {
            registrationSucceeded = false;
            Logger.error(e);
        }
        // Reached on both success and failure. The outcome is kept only in registrationSucceeded.
        return super.onNext();
    }
}
