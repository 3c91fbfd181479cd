/*
 * Base class for every activation wizard page, giving them a shared frame: a row of step bullets
 * across the top and a bordered two-column body with the page icon on the left. Subclasses supply
 * the step, icon, name and content through the abstract methods. buildPage calls getPageImage and
 * then buildContent, and finally paints the whole body with the content background. Subclasses
 * call addTitle and addLink from buildContent, and getActivationWizard gives every page typed
 * access to the owning wizard.
 */
package t3.eldanex.gui.activation;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.eldanex.gui.activation2.ActivationWizard;
import t3.utils.Platform;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.LayoutHelper;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.wizard.WizardPage;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;

public abstract class RegistrationPage extends WizardPage {

    private BorderedComposite bodyFrame;
    /**
     * Set by the latest addTitle call, so subclasses such as SuccessPage can change the title text
     * after building.
     */
    protected Label titleLabel;

    protected RegistrationPage() {
        super("");
    }

    abstract RegistrationStep getStep();

    abstract Image getPageImage();

    public abstract String getPageName();

    abstract void buildContent(Composite content);

    /**
     * Widgets are created in buildPage instead; this override builds nothing.
     */
    @Override
    protected Control createControl(Composite parent, String title, String desc) {
        return null;
    }

    @Override
    protected void buildPage(Composite parent) {
        // Main composite
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(LayoutBuilder.create().margins(0, 0).spacing(10, 0).build());
        page.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // Step indicators
        Composite steps = new Composite(page, SWT.NONE);
        // One equal-width column per RegistrationStep constant, so adding a constant adds a bullet
        // without further changes.
        steps.setLayout(LayoutBuilder.create().margins(0, 0).spacing(0, 0).columns(RegistrationStep.values().length).equalWidth(true).build());
        steps.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        for (RegistrationStep s : RegistrationStep.values()) {
            createBullet(steps, s);
        }

        // Bordered content
        bodyFrame = new BorderedComposite(this, page, SWT.NONE);
        bodyFrame.setLayout(LayoutBuilder.create().margins(25, 25, 40, 25).margins(15, 0).columns(2).build());
        bodyFrame.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // Redraws the frame's border on every paint, using the theme colour or system gray as a
        // fallback.
        bodyFrame.addPaintListener(event -> {
            WidgetUtils.drawBorder(event.gc, bodyFrame, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), false, true, true, true);
        });

        Composite content_top = new Composite(bodyFrame, SWT.NONE);
        content_top.setLayout(LayoutBuilder.create().build());
        content_top.setLayoutData(LayoutDataBuilder.create().build());
        // The icon takes the first of the frame's two columns, so the first control added by
        // buildContent lands in the second column.
        Label icon = new Label(content_top, SWT.NONE);
        icon.setImage(getPageImage());

        // Runs after the icon is created, so subclass content fills the cells that follow it.
        buildContent(bodyFrame);

        // Must run after buildContent, so the background reaches every widget the subclass
        // created.
        applyBackground(bodyFrame);
    }

    /**
     * Each call overwrites titleLabel, so if a page adds several titles, only the last one stays
     * reachable.
     */
    protected void addTitle(Composite parent, String text) {
        Composite titleComposite = new Composite(parent, SWT.NONE);
        titleComposite.setLayout(LayoutBuilder.create().margins(0, 0, 0, 15).build());
        titleComposite.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        titleLabel = new Label(titleComposite, SWT.NONE);
        titleLabel.setFont(getTitleFont());
        titleLabel.setText(text);
    }

    protected void addLink(Composite parent, IconName iconName, String text, Runnable r) {
        boolean hasIcon = iconName != null;

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(LayoutHelper.gridLayout(hasIcon ? 2 : 1));

        if (hasIcon) {
            Label label = new Label(composite, SWT.NONE);
            label.setImage(IconLoader.load(iconName));
        }

        Link link = new Link(composite, SWT.NONE);
        // Wrapping the whole text in an anchor makes all of it clickable; a selection runs r
        // through LinkActionListener.
        link.setText("<a>" + text + "</a>");
        link.addSelectionListener(new LinkActionListener(this, r));

        if (Platform.isMac() && !Theme2.INSTANCE.isCustom()) {
            link.setBackground(link.getBackground());
        }
    }

    private void createBullet(Composite parent, RegistrationStep step) {
        Composite bulletComp = new Composite(parent, SWT.NONE);
        bulletComp.setLayout(LayoutBuilder.create().margins(0, 0, 5, 17).build());
        bulletComp.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        Composite textComp = new Composite(bulletComp, SWT.NONE);
        textComp.setLayout(LayoutBuilder.create().spacing(0, 0).build());
        textComp.setLayoutData(LayoutDataBuilder.create().align(0x1000000, 0x1000000).grab(true, false).build());

        Label label = new Label(textComp, SWT.NONE);
        label.setText(step.getText());

        bulletComp.addPaintListener(event -> {
            Rectangle r = bulletComp.getBounds();

            // The colour is chosen at paint time by comparing with this page's step, so the
            // current step draws in the selected blue and every other step in grey. Both colours
            // come from theme keys with RGB fallbacks.
            Color color = step == getStep() ?
                    Theme.getColor("registration-bullet-selected", ColorUtils.rgb(52, 88, 121)) :
                    Theme.getColor("registration-bullet-not-selected", ColorUtils.rgb(188, 188, 188));

            label.setForeground(color);
            event.gc.setBackground(color);

            // Draws a 2-pixel line along the bottom and a 12-pixel dot centred horizontally. For a
            // 100x40 bullet, the line covers y 38–39 and the dot's box starts at (44, 32), so its
            // lower part runs past the bottom edge.
            event.gc.fillRectangle(0, r.height - 2, r.width, 2);
            event.gc.fillOval(r.width / 2 - 6, r.height - 8, 12, 12);
        });
    }

    /**
     * Recurses through nested composites. Among the other controls, only Links and Labels get the
     * colour, so text fields and combos keep their own background.
     */
    private void applyBackground(Composite parent) {
        Color color = Theme.getColor("registration-content-background", Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        parent.setBackground(color);
        for (Control c : parent.getChildren()) {
            if (c instanceof Composite) {
                applyBackground((Composite) c);
            } else if (c instanceof Link || c instanceof Label) {
                c.setBackground(color);
            }
        }
    }

    protected Font getTitleFont() {
        return FontUtils.getFont(FontKey.IN_APP_REGISTRATION_DIALOG_TITLE_FONT, WidgetUtils.getDisplay());
    }

    @Override
    public IWizardPage getPreviousPage() {
        // The starting page offers no Back target.
        if (this.equals(getActivationWizard().getStartingPage())) {
            return null;
        } else {
            return super.getPreviousPage();
        }
    }

    public ActivationWizard getActivationWizard() {
        // The cast assumes the page belongs to an ActivationWizard; any other wizard type throws
        // ClassCastException here.
        return (ActivationWizard) super.getWizard();
    }

    @Override
    public IWizard getWizard() {
        // Routes through the same cast, so both accessors return the same wizard object.
        return getActivationWizard();
    }
}
