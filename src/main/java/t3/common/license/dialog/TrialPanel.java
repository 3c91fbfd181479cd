/*
 * Builds the bordered trial panel: a header, the trial's expiry date, a note on what the product
 * falls back to, and controls to turn the trial on or off. Two license objects drive it: the
 * TrialLicense gives the expiry date and the disabled flag, while l decides between product and
 * access wording and which edition is named. When there is no fallback license and the trial is
 * active, only an explanatory link is shown, routed through InternalLinkListener. Otherwise a pair
 * of radio buttons is wired to EnableTrialListener and DisableTrialListener, which run the
 * onEnable and onDisable callbacks.
 */
package t3.common.license.dialog;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.common.license.License;
import t3.common.license.trial.TrialLicense;
import t3.utils.AppInfo;
import t3.utils.Edition;
import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.theming.Theme;

class TrialPanel extends Composite {

	public TrialPanel(Composite parent, TrialLicense license, Runnable onDisable, Runnable onEnable, Runnable onExternalLink, boolean alternativeLicenses, License l) {
		super(parent, SWT.NONE);
		this.setLayout(LayoutBuilder.create()
				.equalWidth(false)
				.margins(10, 10)
				.build());

		this.setLayoutData(LayoutDataBuilder.swtDefaults()
				.align(4, 4)
				.grab(true, true)
				.build());

		this.addPaintListener(event -> WidgetUtils.drawBorder(event.gc, this, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY))));

		Label headerLabel = new Label(this, 1);
		headerLabel.setText("Quillbase - Full product trial");
		headerLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
				.align(SWT.BEGINNING, SWT.CENTER)
				.grab(false, false)
				.build());
		headerLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		Composite content = new Composite(this, SWT.NONE);
		content.setLayout(LayoutBuilder.create()
				.margins(0, 0)
				.spacing(0, 0)
				.build());
		content.setLayoutData(LayoutDataBuilder.swtDefaults()
				.grab(true, false)
				.align(SWT.BEGINNING, SWT.CENTER)
				.build());
		Label messageLabel = new Label(content, SWT.NONE);

		messageLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
				.align(SWT.BEGINNING, SWT.CENTER)
				.grab(false, false)
				.build());
		// The sentence is split across two labels so the date in the next label can be set bold;
		// the zero margins and spacing of content keep the two labels close together.
		messageLabel.setText("This is a free, 30-day, full " + (l.isProductTrial() ? "product" : "access") + " trial of Quillbase, valid until ");
		Label label1 = new Label(content, SWT.NONE);
		label1.setLayoutData(LayoutDataBuilder.swtDefaults()
				.align(SWT.BEGINNING, SWT.CENTER)
				.grab(false, false)
				.build());
		// Full localized date style, fixed to English.
		label1.setText(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(Locale.ENGLISH).format(license.getExpiryDate()) + ".");
		label1.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		Link link = new Link(this, SWT.WRAP);
		link.setLayoutData(LayoutDataBuilder.swtDefaults()
				.align(SWT.BEGINNING, SWT.CENTER)
				.grab(true, false)
				.build());
		// Product trials name l's edition as the one the product reverts to and offer a purchase
		// link; other trials name l's edition too, or Free when l.isNone() is true, and point to
		// the license manager.
		link.setText(l.isProductTrial() ? "At the end of the trial, Quillbase will revert to the " + l.getEdition().displayString() +
				" edition. If you are on a Free license and wish to keep using the tools in the Basic, Pro or Ultimate editions after that date, please " + HelpLinks.BUY.campaign("license-manager")
				.medium("button")
				.source("inapp")
				.content("licensing-options")
				.toLink("purchase a monthly or annual license") + " from our website." :
				"At the end of the trial, Quillbase will only enable the features included with the " + (l.isNone() ? Edition.FREE.displayString() : l.getEdition().displayString()) + " edition.\n\nYou can purchase additional licenses through " + HelpLinks.LICENSE_MANAGER
						.campaign("license-manager")
						.medium("button")
						.source("inapp")
						.content("licensing-options")
						.toLink("our license manager") + ".");
		// The anchors in this link open in the browser through WidgetUtils, unlike link1 below,
		// which sends its in-app anchor through InternalLinkListener.
		WidgetUtils.openLinksInBrowser(link);
		WidgetUtils.addSeparator(this);
		Label trialControlHeaderLabel = new Label(this, 1);
		trialControlHeaderLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
				.align(SWT.BEGINNING, SWT.CENTER)
				.grab(false, false)
				.build());
		trialControlHeaderLabel.setText("Manage my full product trial");
		trialControlHeaderLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		// Without a fallback license an active trial cannot be turned off
		if (!alternativeLicenses && !license.isDisabled()) {
			Link link1 = new Link(this, SWT.WRAP);
			link1.setLayoutData(LayoutDataBuilder.swtDefaults()
					.align(SWT.BEGINNING, SWT.CENTER)
					.grab(true, false)
					.build());
			link1.setText("Your Trial cannot be disabled because there are no other fallback licenses. <a href=\"three://account-details\">Sign in to your Quillbase Account</a>, " + HelpLinks.BUY
					.toLink("purchase a new Quillbase license") + " or " + HelpLinks.LICENSE_MANAGER.toLink("add seats through the License Manager") + ".");
			link1.addSelectionListener(new InternalLinkListener(this, onExternalLink));
		} else {
			// An already disabled trial shows the radio buttons even without alternatives, so it
			// can still be re-enabled.
			Label pauseTrialLabel = new Label(this, SWT.WRAP);
			pauseTrialLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
					.align(SWT.BEGINNING, SWT.CENTER)
					.grab(true, false)
					.build());
			pauseTrialLabel.setText(
					"You can disable your full product trial to only access the features available in Quillbase " + l.getEdition().displayString() + ". Until its expiration date, the trial can be re-enabled at any time.");
			// Both radio buttons have this composite as parent, so SWT keeps them mutually
			// exclusive; the trailing spaces pad the button text.
			Button enableButton = new Button(this, SWT.RADIO);
			enableButton.setText("Enable my full product trial           ");
			Button disableButton = new Button(this, SWT.RADIO);
			// The disable label mentions switching to Free only while the Free edition is
			// available.
			if (AppInfo.getInstance().isFreeEditionDisabled()) {
				disableButton.setText("Disable my full product trial         ");
			} else {
				disableButton.setText("Disable / Switch to Quillbase Free    ");
			}

			// Exactly one button starts selected, matching the trial's disabled flag.
			enableButton.setSelection(!license.isDisabled());
			disableButton.setSelection(license.isDisabled());
			// Each listener gets both buttons so it can keep them in step; only
			// DisableTrialListener uses the panel, for the shell of its confirmation dialog.
			enableButton.addSelectionListener(new EnableTrialListener(this, disableButton, enableButton, onEnable));
			disableButton.addSelectionListener(new DisableTrialListener(this, disableButton, enableButton, onDisable));
		}

	}
}
