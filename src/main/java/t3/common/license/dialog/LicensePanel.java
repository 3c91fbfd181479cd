/*
 * Builds the bordered license panel, whose contents are chosen once, in the constructor, from the
 * account session and the license state: a sign-in form when no account is stored, otherwise the
 * account's email, a sign-out button, warnings and license details. License data comes from the
 * LicenseCheck singleton, and FreeLicenseManager is consulted when that yields no account license.
 * Listener classes in the same package reach back through the package-visible session, the
 * callback fields, createLinkData and refreshLicenseStatus. refreshLicenseStatus refreshes on a
 * background thread and then runs the callback set with setOnLicenseChecked; the panel itself is
 * not rebuilt here.
 */
package t3.common.license.dialog;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.common.account.Account;
import t3.common.account.AccountSession;
import t3.common.account.ConnectionInfo;
import t3.common.license.License;
import t3.common.license.account.AccountLicense;
import t3.common.license.account.LicenseCheck;
import t3.common.license.account.UsageToken;
import t3.common.license.free.FreeLicense;
import t3.common.license.free.FreeLicenseManager;
import t3.utils.Clipboard;
import t3.utils.HelpLinks;
import t3.utils.Platform;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.dialogs.popups.PopupType;
import t3.utils.gui.dialogs.popups.PopupNotifier;
import t3.utils.gui.theming.Theme;

class LicensePanel extends Composite {

	/**
	 * Full localized date style, fixed to English whatever the default locale is; used for the
	 * expiry row.
	 */
	private static final DateTimeFormatter LONG_DATE_FORMAT = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(Locale.ENGLISH);

	private final LicenseCheck licenseService = LicenseCheck.getInstance();
	/**
	 * A new session per panel; the constructor reads the account from it once, and
	 * addCopyEmailMenu reads it again when its item is chosen.
	 */
	final AccountSession accountSession = new AccountSession();

	/**
	 * Null until setOnLicenseChecked is called; refreshLicenseStatus checks for null before
	 * running it.
	 */
	private Runnable onLicenseChecked;
	/**
	 * Package-visible, and null until their setters run; this class only stores them.
	 */
	Runnable onAccountChanged;
	Runnable onLicenseChanged;

	public LicensePanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(LayoutBuilder.create()
				.equalWidth(false)
				.margins(10, 10)
				.build());

		setLayoutData(LayoutDataBuilder.swtDefaults()
				.align(4, 4)
				.grab(true, true)
				.build());

		addPaintListener(event -> WidgetUtils.drawBorder(event.gc, this, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY))));

		// The whole layout branches on this single read: a null account means signed out and shows
		// the sign-in form.
		Account user = this.accountSession.getAccount();
		if (user == null) {
			Composite panel = new Composite(this, SWT.NONE);
			panel.setLayout(LayoutBuilder.fillDefaults().build());
			panel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

			Label headerLabel = new Label(panel, SWT.WRAP);
			headerLabel.setLayoutData(this.createLinkData());
			headerLabel.setText("You're currently not signed in to Quillbase.\n\n" +
					"If you have a Quillbase Account with access to a license, please click the button below and follow the instructions in your browser to sign in.");

			Button loginButton = new Button(panel, SWT.NONE);
			loginButton.setText("Sign in via browser");
			loginButton.setLayoutData(LayoutDataBuilder.swtDefaults()
					.align(SWT.CENTER, 128)
					.grab(true, false)
					.indent(0, 10)
					.build());

			// Starts hidden; the login button's listener is given both this link and its panel.
			Link pasteLink = new Link(panel, SWT.NONE);
			pasteLink.setText("<a href=\"manually-enter-login-code\">Click here if your browser asks you to paste a login code</a>");
			pasteLink.setVisible(false);

			// One ConnectionInfo is shared by the login button and paste link listeners, so both
			// work on the same connection object.
			ConnectionInfo connectionInfo = new ConnectionInfo();

			loginButton.addSelectionListener(new RefreshLicenseListener(this, connectionInfo, panel, pasteLink));
			pasteLink.addSelectionListener(new ShowTrialInfoListener(this, connectionInfo));

			// Signed-out users also see where to find a license and whom to contact.
			WidgetUtils.addSeparator(panel);
			this.addNoLicenseInfo(panel);
		} else {
			Composite userInfo = new Composite(this, SWT.NONE);
			userInfo.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
			userInfo.setLayout(LayoutBuilder.fillDefaults().spacing(0, 0).columns(2).build());

			Label headerLabel = new Label(userInfo, SWT.NONE);
			headerLabel.setText("Quillbase Account License");
			headerLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
					.span(2, 1)
					.align(SWT.LEFT, SWT.CENTER)
					.build());
			headerLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

			Label subHeaderLabel = new Label(userInfo, SWT.NONE);
			subHeaderLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
					.align(SWT.LEFT, SWT.CENTER)
					.build());
			subHeaderLabel.setText("You are signed in as:");

			Composite emailInfo = new Composite(userInfo, SWT.NONE);
			emailInfo.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
			emailInfo.setLayout(LayoutBuilder.fillDefaults().spacing(2, 0).columns(2).equalWidth(false).build());

			CLabel emailLabel = new CLabel(emailInfo, SWT.NONE);
			emailLabel.setLayoutData(LayoutDataBuilder.swtDefaults()
					.align(SWT.LEFT, SWT.CENTER)
					.build());
			emailLabel.setText(user.getEmail());
			emailLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
			emailLabel.addMouseListener(new CopyEmailMenuListener(this, emailLabel));

			Label copyEmailIcon = new Label(emailInfo, 8);
			copyEmailIcon.setLayoutData(LayoutDataBuilder.swtDefaults()
					.align(SWT.LEFT, SWT.CENTER)
					.build());
			copyEmailIcon.setImage(IconLoader.load(IconName.Copy));
			copyEmailIcon.setToolTipText("Copy email");
			copyEmailIcon.addMouseListener(new ItemClickListener(this, user));

			Button logoutButton = new Button(userInfo, SWT.NONE);
			logoutButton.setText("Sign out");
			// On macOS the sign-out button is indented 5 pixels to the left; addRefreshButton does
			// the same for its button.
			if (Platform.isMac()) {
				logoutButton.setLayoutData(LayoutDataBuilder.create()
						.align(SWT.LEFT, SWT.CENTER)
						.span(2, 1)
						.indent(-5, 0)
						.build());
			} else {
				logoutButton.setLayoutData(LayoutDataBuilder.create()
						.align(SWT.LEFT, SWT.CENTER)
						.span(2, 1)
						.build());
			}
			logoutButton.addSelectionListener(new RunCallbackListener(this));

			WidgetUtils.addSeparator(this);

			// The free license is read up front but used only when the license check does not
			// yield an AccountLicense.
			License license = this.licenseService.getLicense();
			License fallbackLicense = FreeLicenseManager.getInstance().getLicense();
			// Account license path: each warning that applies is added above the details grid, in
			// the order token, expiry, usage limit, missing seat, so several can show at once.
			if (license instanceof AccountLicense) {
				AccountLicense accountLicense = (AccountLicense) license;

				UsageToken usageToken = this.licenseService.getUsageToken();
				if (usageToken.isExpiringSoon()) {
					this.addUsageTokenWarning(this, usageToken);
				}
				if (accountLicense.getStatus().isExpired()) {
					this.addLicenseExpiredWarning(this);
				}
				if (accountLicense.getStatus().isOverUsageLimit()) {
					this.addTooManyComputersWarning(this);
				}
				if (accountLicense.getStatus().isSeatMissing()) {
					this.addNoSeatWarning(this, user.getEmail());
				}

				Composite licensingDetailsPanel = new Composite(this, SWT.NONE);
				licensingDetailsPanel.setLayoutData(LayoutDataBuilder.create()
						.grab(true, false)
						.build());
				licensingDetailsPanel.setLayout(LayoutBuilder.fillDefaults()
						.columns(2)
						.build());

				Label subTitleLabel = new Label(licensingDetailsPanel, SWT.NONE);
				subTitleLabel.setLayoutData(this.createLayoutData()
						.span(2, 1)
						.build());
				subTitleLabel.setText("My License details");
				subTitleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

				String edition;
				// A missing seat edition shows as (no seat) and skips the non-commercial check;
				// otherwise a non-commercial seat shows its display string followed by
				// (Non-commercial).
				if (accountLicense.getSeatEdition() == null) {
					edition = "(no seat)";
				} else {
					edition = accountLicense.getSeatEdition().displayString();
					if (accountLicense.isNonCommercial()) {
						edition += " (Non-commercial)";
					}
				}

				// LinkedHashMap keeps insertion order, so the rows appear as License ID, Edition
				// and, only when the license has an expiry date, Valid until.
				Map details = new LinkedHashMap();
				details.put("License ID:", accountLicense.getLicenseId());
				details.put("Edition:", edition);
				if (accountLicense.hasExpiryDate()) {
					details.put("Valid until:", LONG_DATE_FORMAT.format(accountLicense.getExpiryDate()));
				}

				// addDetailRows casts every key and value to String, so each value put into this
				// map must be a String.
				this.addDetailRows(licensingDetailsPanel, details);

				this.addRefreshButton(this);
			} else if (fallbackLicense instanceof FreeLicense && fallbackLicense.getStatus().isValid()) {
				Composite licensingDetailsPanel = new Composite(this, SWT.NONE);
				licensingDetailsPanel.setLayoutData(LayoutDataBuilder.create()
						.grab(true, false)
						.build());
				licensingDetailsPanel.setLayout(LayoutBuilder.fillDefaults()
						.columns(2)
						.build());

				Label subTitleLabel = new Label(licensingDetailsPanel, SWT.NONE);
				subTitleLabel.setLayoutData(this.createLayoutData()
						.span(2, 1)
						.build());
				subTitleLabel.setText("My License details");
				subTitleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

				Map details = new LinkedHashMap();
				details.put("Edition:", "Free");

				this.addDetailRows(licensingDetailsPanel, details);

				// The refresh and purchase buttons share this two-column composite so they sit
				// side by side, unlike the account path, where refresh goes straight into the
				// panel.
				Composite freePanel = new Composite(this, SWT.NONE);
				freePanel.setLayoutData(LayoutDataBuilder.create().grab(false, false).build());
				freePanel.setLayout(LayoutBuilder.fillDefaults().columns(2).build());

				this.addRefreshButton(freePanel);
				this.addPurchaseButton(freePanel);
			} else {
				// Neither license applies: the user can refresh, or use the link whose listener is
				// given the signed-in account.
				Label msg = new Label(this, SWT.WRAP);
				msg.setLayoutData(this.createLayoutData().indent(0, 10).build());
				msg.setText("There is no license associated with this account.");

				this.addRefreshButton(this);

				Link noLicenseLink = new Link(this, SWT.WRAP);
				noLicenseLink.setLayoutData(this.createLayoutData().align(SWT.END, SWT.CENTER).build());
				noLicenseLink.setText("<a href=\"i-do-have-a-license\">But I do have a license</a>");
				noLicenseLink.addSelectionListener(new ShowItemDetailsListener(this, user));
			}

			// Upgrade info follows in the free and no-license cases, never under an account
			// license.
			if (!(license instanceof AccountLicense)) {
				WidgetUtils.addSeparator(this);
				this.addUpgradeInfo(this);
			}
		}
	}

	private void addUsageTokenWarning(Composite parent, UsageToken token) {
		// A negative time left means the token has already lapsed; zero or more counts as expiring
		// soon, since this is only called when isExpiringSoon is true.
		String message = token.getTimeLeft().isNegative() ? "Usage token has expired" : "Usage token will expire soon";
		// The notice dialog is built only when the warning link is clicked, and it reuses the same
		// message text.
		this.addWarning(parent, message, () -> new LicenseUpdateNotice(this.getShell(), message).open());
	}

	private void addLicenseExpiredWarning(Composite parent) {
		String message = "Your Quillbase license has expired. Click here to renew. Until you renew or upgrade, you will continue to have access to the Free edition of Quillbase.";
		this.addWarning(parent, message, () -> {
			Program.launch(HelpLinks.RENEW.getUrl());
		});
	}

	private void addTooManyComputersWarning(Composite parent) {
		String message = "Your license is being used on too many computers. Please click here to contact our support team to resolve this issue. In the meantime you still have access to the Free edition of Quillbase.";
		this.addWarning(parent, message, () -> {
			Program.launch(HelpLinks.CONTACT_SUPPORT.campaign("license-manager").medium("dialog").content("license-usage-over-limit").getUrl());
		});
	}

	private void addNoSeatWarning(Composite parent, String accountName) {
		String message = "You have no seat assigned. Until a seat has been assigned to you, you still have access to the Free edition of Quillbase.";
		this.addWarning(parent, message, () -> {
			// The email captured when the warning was added is handed to the dialog before it
			// opens.
			SeatMissingDialog dialog = new SeatMissingDialog(this.getShell(), "You have no seat assigned");
			dialog.setAccountName(accountName);
			dialog.open();
		});
	}

	/**
	 * Each warning is a two-column row: a warning icon and a wrapping Link whose whole message is
	 * one anchor, so a click anywhere on the text fires the link's selection listener, which is
	 * given r.
	 */
	private void addWarning(Composite parent, String message, Runnable r) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.BEGINNING, SWT.CENTER)
				.grab(true, false)
				.build());
		composite.setLayout(LayoutBuilder.fillDefaults()
				.columns(2)
				.equalWidth(false)
				.build());

		Label iconLabel = new Label(composite, SWT.NONE);
		iconLabel.setImage(IconLoader.load(IconName.Warning));
		iconLabel.setLayoutData(LayoutDataBuilder.create()
				.build());

		Link link = new Link(composite, SWT.NONE);
		link.setLayoutData(this.createLinkData());
		link.setText("<a>" + message + "</a>");
		link.addSelectionListener(new RunnableListener(this, r));
	}

	/**
	 * Used in all three license cases; the parent decides where it goes, either the panel itself
	 * or the free path's button row.
	 */
	private void addRefreshButton(Composite parent) {
		Button button = new Button(parent, SWT.NONE);
		if (Platform.isMac()) {
			button.setLayoutData(LayoutDataBuilder.create()
					.indent(-5, 0)
					.align(SWT.BEGINNING, SWT.CENTER)
					.build());
		} else {
			button.setLayoutData(LayoutDataBuilder.create()
					.align(SWT.BEGINNING, SWT.CENTER)
					.build());
		}
		button.setText("Refresh license details");
		button.addSelectionListener(new RefreshButtonListener(this, button));
	}

	/**
	 * Adds the product comparison link and then the shared seat contact text; WidgetUtils opens
	 * these links in the browser.
	 */
	private void addUpgradeInfo(Composite parent) {
		Link link = new Link(parent, SWT.WRAP);
		link.setLayoutData(this.createLayoutData().build());
		link.setText("Quillbase Basic, Pro and Ultimate editions are loaded with powerful tools and " +
				"features that help you get more done and save time. To find out more, " + HelpLinks.PRODUCT_COMPARISON.campaign("freemylicense").medium("button").source("inapp").toLink("check out our product comparison page") + ".");
		WidgetUtils.openLinksInBrowser(link);
		this.addSeatContactInfo(parent);
	}

	private void addNoLicenseInfo(Composite parent) {
		Link link = new Link(parent, SWT.WRAP);
		link.setLayoutData(this.createLayoutData().build());
		link.setText("If you don't yet have a license, you can find a wide range of options on our " +
				HelpLinks.PRODUCT_COMPARISON.campaign("license-manager").medium("button").source("inapp").toLink("product comparison page") + ".");
		WidgetUtils.openLinksInBrowser(link);
		this.addSeatContactInfo(parent);
	}

	/**
	 * Purchase button for the free path; its listener receives only the panel.
	 */
	private void addPurchaseButton(Composite parent) {
		Button loginButton = new Button(parent, SWT.NONE);
		loginButton.setText("Purchase a license");
		loginButton.setLayoutData(LayoutDataBuilder.create().build());
		loginButton.addSelectionListener(new OpenLicensingOptionsListener(this));
	}

	/**
	 * Closing paragraph shared by the signed-out text and the upgrade text, indented 20 pixels
	 * below the link before it.
	 */
	private void addSeatContactInfo(Composite parent) {
		Link link = new Link(parent, SWT.WRAP);
		link.setLayoutData(this.createLayoutData().indent(0, 20).build());
		link.setText(
				"If you believe your organization has purchased licensing for you, but you have not received an invitation, please contact your license admin to request access. For any further issues, don't hesitate to " + HelpLinks.CONTACT_SUPPORT
						.campaign("license-manager")
						.medium("dialog")
						.toLink("contact our customer support team") + ".");
		WidgetUtils.openLinksInBrowser(link);
	}

	/**
	 * Runs the refresh off the calling thread so the SWT UI thread is not blocked; any exception
	 * is logged at debug level and swallowed, and onLicenseChecked still runs afterwards.
	 */
	final void refreshLicenseStatus() {
		new Thread(() -> {
			try {
				this.licenseService.refresh();
			} catch (Exception ex) {
				Logger.debug(ex);
			}

			// The callback runs on this background thread, not the SWT UI thread, so any widget
			// work in it must be passed to the display thread, for example through
			// Display.asyncExec.
			if (this.onLicenseChecked != null) {
				this.onLicenseChecked.run();
			}
		},"Check account-based license status").start();
	}

	/**
	 * Package-visible shortcut for the common cell layout: left-aligned, vertically centred and
	 * grabbing horizontal space.
	 */
	final GridData createLinkData() {
		return this.createLayoutData().build();
	}

	private LayoutDataBuilder createLayoutData() {
		return LayoutDataBuilder.swtDefaults()
				.align(SWT.LEFT, SWT.CENTER)
				.grab(true, false);
	}

	public void setOnAccountChanged(Runnable onAccountChanged) {
		this.onAccountChanged = onAccountChanged;
	}

	public void setOnLicenseChecked(Runnable r) {
		this.onLicenseChecked = r;
	}

	public void setOnLicenseChanged(Runnable onLicenseChanged) {
		this.onLicenseChanged = onLicenseChanged;
	}

	/**
	 * Adds one row per entry: a key label that does not grab space, and a read-only Text holding
	 * the value, which the user can still select and copy. Keys and values are cast to String, so
	 * any other type throws ClassCastException.
	 */
	private void addDetailRows(Composite parent, Map details) {
		for (Map.Entry entry : (Set<Map.Entry>) details.entrySet()) {
			Label keyLabel = new Label(parent, SWT.NONE);
			keyLabel.setLayoutData(this.createLayoutData().grab(false, false).build());
			keyLabel.setText((String) entry.getKey());

			Text valueText = (Text) WidgetFactory.TEXT.create(parent);
			valueText.setEditable(false);
			valueText.setLayoutData(LayoutDataBuilder.swtDefaults()
					.grab(true, false)
					.align(SWT.FILL, SWT.CENTER)
					.build());
			valueText.setText((String) entry.getValue());
		}
	}

	/**
	 * A null account returns silently with no popup; a clipboard failure is reported in a dialog
	 * with the exception's message instead of the success popup.
	 */
	public void copyEmail(Account account) {
		try {
			if (account == null) {
				return;
			}
			Clipboard.copyText(account.getEmail());
			PopupNotifier.INSTANCE.show(this.getShell(), PopupType.SUCCESS, "Your account email is successfully copied.");
		} catch (Exception e1) {
			MessageDialog.openInformation(this.getShell(), "Copy email address", "Could not copy email to the clipboard:\n\n" + e1.getMessage());
		}
	}

	/**
	 * Builds a new pop-up menu on the control's shell on each call and shows it at once; the item
	 * reads the account from the session again when chosen instead of using the email on screen.
	 */
	private void addCopyEmailMenu(Control control) {
		if (control == null) return;
		Menu menu = new Menu(control.getShell());
		MenuItem item = new MenuItem(menu, SWT.NONE);
		item.setText("Copy email");
		item.addListener(SWT.Selection, (event) -> {
			this.copyEmail(this.accountSession.getAccount());
		});
		menu.setVisible(true);
	}
}
