/*
 * A tab that shows a tutorial in an SWT Browser, using a bundled HTML template whose {{STYLING}}
 * and {{JQUERY}} placeholders are filled with the theme CSS and the bundled jQuery source. The
 * builder supplies the tutorial type, texts, video URL, steps and origin, and the constructor
 * copies them, creates the browser, wires its listeners and loads the page. onCreated turns those
 * values into one string of JavaScript calls and runs it later on the display thread. Links from
 * the page reach openLink or handleTutorialUrl, and on dispose the dontShowAgain flag is saved
 * through the tutorial type.
 */
package t3.utils.tutorial;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.Platform;
import t3.utils.state.PropertyBag;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.TabContent;
import t3.utils.gui.ToolBarMouseTracker;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;

public class TutorialTab extends TabContent implements ToolBarMouseTracker {

    final Browser browser;

    private final TutorialType tutorialType;
    private final String title2;
    private final String subtitle;
    private final String videoUrl;
    private final List<TutorialStep> steps;
    private final String origin;

    /**
     * Starts true, so disposing the tab saves true unless the page has sent a dont-show-again link
     * with a value other than true.
     */
    private boolean dontShowAgain = true;

    public TutorialTabWebFactory newTabFactory() {
        return new TutorialTabWebFactory();
    }

    public static TutorialTabBuilder builder(Composite parent, TutorialType tutorialType, String title) {
        return new TutorialTabBuilder(parent, tutorialType, title);
    }

    TutorialTab(TutorialTabBuilder builder) {
        super(builder.parent, 0);
        this.tutorialType = builder.tutorialType;
        this.title2 = builder.title;
        this.subtitle = builder.subtitle;
        this.videoUrl = builder.videoUrl;
        this.steps = builder.steps;
        this.origin = builder.origin;

        setLayout(LayoutBuilder.create().build());
        setBackground(Theme.getColor("quickstart-background", getDisplay().getSystemColor(SWT.COLOR_WHITE)));

        try {
            this.browser = new Browser(this, SWT.NONE);
        } catch (SWTError e) {
            Logger.error(e, "Failed to initialize the Browser");
            dispose();
            throw e;
        }

        // shown again once the page script has been evaluated
        if (Theme2.INSTANCE.isBrowserHiddenUntilLoaded()) {
            browser.setVisible(false);
        }

        // on Windows the browser is hidden while the tab resizes and shown again once it has resized itself
        if (Platform.isWindows()) {
            addControlListener(new BrowserHideListener(this));
            browser.addControlListener(new BrowserShowListener(this));
        }

        browser.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        browser.setJavascriptEnabled(true);

        // Setting doit to false stops the browser's context menu from opening.
        browser.addMenuDetectListener(e -> e.doit = false);
        new ExecuteOnLoadFunction(this, browser, "executeOnLoad");
        browser.addLocationListener(new TutorialLocationListener(this));

        loadTutorialPage();

        // Registered last, so only a fully constructed tab saves the flag.
        addDisposeListener(e -> tutorialType.saveTutorialDontShowAgain(dontShowAgain));
    }

    private void loadTutorialPage() {
        // Any exception while reading or filling the template is caught below and logged, and the
        // browser then gets no text.
        try (InputStream tutorialPage = TutorialTab.class.getResourceAsStream("/t3/eldanex/3ttutorial/index.html")) {
            String tutorialPageTemplate = IOUtils.toString(tutorialPage, StandardCharsets.UTF_8);

            Map<String, String> values = new HashMap<>();
            values.put("STYLING", Theme2.INSTANCE.getStylingCss());
            values.put("JQUERY", loadJquery());
            // With {{ and }} as delimiters, {{STYLING}} becomes the CSS string. Placeholders with
            // no entry in the map are left as they are.
            String text = StringSubstitutor.replace(tutorialPageTemplate, values, "{{", "}}");

            if (!WidgetUtils.isDisposed(browser)) {
                browser.setText(text);
            }
        } catch (Exception e) {
            Logger.error(e, "Unable to initialize tutorial page.");
        }
    }

    /**
     * Hands the href to the system's default program. A failure is logged, not thrown.
     */
    final void openLink(String href) {
        try {
            Program.launch(href);
        } catch (Exception e) {
            Logger.error(e, "Failed to open a link from the tutorial page.");
        }
    }

    private void logBrowserError(Throwable e) {
        Logger.error(e, "interaction with the browser component has failed.");
    }

    /**
     * The IOException goes to loadTutorialPage, which catches and logs it.
     */
    private String loadJquery() throws IOException {
        try (InputStream jquery = TutorialTab.class.getResourceAsStream("/t3/eldanex/quickstart/scripts/jquery.js")) {
            return IOUtils.toString(jquery, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns quietly if the tab or display is disposed. Otherwise the script runs later through
     * asyncExec, so this call returns before evaluation.
     */
    final void executeScript(final String script) {
        if (isDisposed()) return;
        Display display = getDisplay();
        if (display.isDisposed()) {
            return;
        }
        display.asyncExec(() -> {
            try {
                // Checked again inside the runnable because the browser may be disposed between
                // posting and running.
                if (WidgetUtils.isDisposed(browser)) {
                    return;
                }

                // The script only runs once the browser text contains the template's
                // executeOnLoad(); call. Otherwise it is dropped without notice, and a browser
                // hidden until load stays hidden.
                if (StringUtils.isNotEmpty(browser.getText()) && browser.getText().contains("executeOnLoad();")) {
                    browser.evaluate(script);
                    if (Theme2.INSTANCE.isBrowserHiddenUntilLoaded()) {
                        browser.setVisible(true);
                    }
                }
            } catch (Exception e) {
                logBrowserError(e);
            }
        });
    }

    /**
     * Sends origin, texts, steps and checkbox state to the page; the page asks again through
     * executeOnLoad once it has loaded.
     */
    final void onCreated() {
        // The append order sets the order of the JavaScript calls: origin, title, subtitle, video,
        // steps, button, checkbox.
        StringBuilder sb = new StringBuilder();
        appendOrigin(sb);
        appendTitle(sb);
        appendSubtitle(sb);
        appendVideo(sb);
        appendSteps(sb);
        appendButtonText(sb);
        appendCheckbox(sb);
        executeScript(sb.toString());
    }

    private void appendOrigin(StringBuilder sb) {
        // A null origin becomes an empty string, giving setTutorialOrigin('');.
        sb.append("setTutorialOrigin('" + Strings.nullToEmpty(origin) + "');");
    }

    private void appendTitle(StringBuilder sb) {
        sb.append("updateTitle('" + Strings.nullToEmpty(title2) + "');");
    }

    final void appendSubtitle(StringBuilder sb) {
        sb.append("updateSubtitle('" + Strings.nullToEmpty(subtitle) + "');");
    }

    private void appendVideo(StringBuilder sb) {
        // A null or empty URL gives updateTutorialVideo(); with no argument, and "v" gives
        // updateTutorialVideo('v');.
        sb.append("updateTutorialVideo(" + (Strings.isNullOrEmpty(videoUrl) ? "" : "'" + videoUrl + "'") + ");");
    }

    final void appendSteps(StringBuilder sb) {
        StringBuilder steps = new StringBuilder("updateSteps([");
        // Two steps A/a and B/b give updateSteps([{title:'A', text:'a'},{title:'B', text:'b'}]);.
        // An empty list gives updateSteps([]);.
        steps.append(this.steps.stream().map(x -> "{title:'" + x.getTitle() + "', text:'" + x.getDescription() + "'}").collect(Collectors.joining(",")));
        steps.append("]);");

        sb.append(steps.toString());
    }

    final void appendButtonText(StringBuilder sb) {
        sb.append("updateButtonText('" + "Close" + "');");
    }

    private void appendCheckbox(StringBuilder sb) {
        sb.append(checkboxScript(dontShowAgain));
    }

    /**
     * For example, true gives updateCheckbox(true);.
     */
    private String checkboxScript(boolean checked) {
        return "updateCheckbox(" + checked + ");";
    }

    /**
     * Handles the part of a {@code three://tutorial/} link after the prefix, either {@code getstarted}
     * or a {@code key?name=value} pair.
     */
    final void handleTutorialUrl(String urlPart) {
        if ("getstarted".equals(urlPart)) {
            close(true);

        } else {
            // Expects a '?' in urlPart. "dont-show-again?value=false" splits into key
            // dont-show-again and value "value=false". The text after the last '=' is "false",
            // which parses to false.
            String[] parsedUrlPart = urlPart.split("\\?");
            String key = parsedUrlPart[0];
            String value = parsedUrlPart[1];
            // Boolean.parseBoolean is true only for "true" in any case, and false for anything
            // else.
            boolean boolValue = Boolean.parseBoolean(value.substring(value.lastIndexOf("=") + 1));

            // Keys other than dont-show-again are parsed but ignored.
            if ("dont-show-again".equals(key)) {
                dontShowAgain = boolValue;
            }
        }
    }

    @Override
    public boolean setFocus() {
        // Focus is passed on to the browser so that keyboard input reaches the page.
        super.setFocus();
        if (!WidgetUtils.isDisposed(browser)) {
            browser.setFocus();
        }
        return true;
    }

    public static TutorialStep step(String title, String description) {
        return new TutorialStep(title, description);
    }

    public boolean close(boolean checkEditorState) {
        // Closing goes through the tutorial type, and the method returns true on every call.
        tutorialType.dispose();
        return true;
    }

    @Override
    public boolean allowsDuplicate() {
        return false;
    }

    @Override
    public PropertyBag getState() {
        // Each call returns a new factory built without any of this tab's fields.
        return newTabFactory();
    }
}
