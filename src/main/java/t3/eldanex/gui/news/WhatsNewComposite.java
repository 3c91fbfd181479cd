/*
 * Builds a read-only text with the product name, version and bundled release notes, plus a check
 * box bound to the show-after-update setting. Opening the page records the current release as the
 * last one seen. A static field points at the most recently created page: create overwrites it,
 * disposal clears it only while it still points at the disposed page, and findTab uses it to find
 * that page's tab. The tab is not persistent, and its state carries only a type name.
 */
package t3.eldanex.gui.news;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.utils.AppInfo;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabManager;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.properties.AbstractPropertyBag;
import t3.utils.settings.AppSettings;
import t3.utils.state.PropertyBag;

/**
 * The What's New tab: the release notes of the running version (resource whatsnew.txt). Only one
 * is open at a time; it is not kept across sessions.
 */
public final class WhatsNewComposite extends TabContent {

    /**
     * Set by create and cleared by the dispose listener.
     */
    private static WhatsNewComposite open;

    private WhatsNewComposite(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.fillDefaults().margins(8, 8).build());
        StyledText text = new StyledText(this, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        text.setMargins(8, 8, 8, 8);
        text.setText("What's New in " + AppInfo.getName() + " " + AppInfo.getBuild().getVersion() + "\n\n" + readNotes());
        Button show = new Button(this, SWT.CHECK);
        show.setText("Show What's New after updating");
        show.setSelection(AppSettings.getInstance().isShowWhatsNew());
        // Each toggle is written to the settings at once; there is no separate save step.
        show.addListener(SWT.Selection, e -> AppSettings.getInstance().setShowWhatsNew(show.getSelection()));
        // The news of this release is seen now: the next start does not open it again.
        AppSettings.getInstance().setLastNewsRelease(AppInfo.getBuild().getRelease());
        addDisposeListener(e -> {
            // A page disposed after a newer one was created must not clear the reference to the
            // newer page.
            if (open == this) {
                open = null;
            }
        });
    }

    public static WhatsNewComposite create(Composite parent) {
        open = new WhatsNewComposite(parent);
        return open;
    }

    /** The tab that shows the open What's New page, or null. */
    public static DTabItem findTab() {
        return open == null ? null : TabManager.findTabInAnyManager(open);
    }

    private static String readNotes() {
        try (InputStream in = WhatsNewComposite.class.getResourceAsStream("/whatsnew.txt")) {
            // getResourceAsStream returns null when the resource is not on the classpath; that
            // case and a read error both fall through to the fallback text.
            if (in != null) {
                // Decoded as UTF-8 whatever the platform's default charset.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            Logger.error(e, "Cannot read the release notes");
        }
        return "The release notes are not included in this build.";
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public PropertyBag getState() {
        return new AbstractPropertyBag() {
            @Override
            public String getType() {
                // The type name is the only state kept; the page content is not saved.
                return "WhatsNewComposite";
            }
        };
    }
}
