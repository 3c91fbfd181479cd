/*
 * Runs once from a timer to check whether the user has finished logging in through the browser. It
 * does this only if the waiting page is still the current wizard page, by asking the page's
 * session client to authenticate with the wizard's activation info. On success it switches to the
 * UI thread, marks the page as logged in and registered, and refreshes the license. It then tells
 * the main window about the license change when needed and moves the wizard forward. If
 * authentication throws before a future is returned, it only marks login as done.
 */
package t3.eldanex.gui.activation;

import java.util.TimerTask;

import org.eclipse.jface.wizard.IWizardPage;
import org.pmw.tinylog.Logger;

import t3.common.license.LicenseManager;
import t3.common.license.account.LicenseCheck;
import app.eldanex.gui.AppWindow;
import t3.utils.AppInfo;
import t3.utils.analytics.ActivityLogger;
import t3.utils.docking.WidgetUtils;

class LoginPollTask extends TimerTask
{
    final WaitingForCompletionPage page;

    LoginPollTask(WaitingForCompletionPage _page)
    {
        page = _page;
    }

    @Override
    public void run()
    {
        // If the user has left the page, a timer scheduled by an earlier refresh does nothing.
        if (page.isCurrentPage())
        {
            ActivityLogger.INSTANCE.logInAppRegistrationBrowserLaunch();
            var connectionInfo = page.getActivationWizard().getActivationInfo();
            try
            {
                var userAuthenticationFlag = page.authClient.authenticate(connectionInfo);

                userAuthenticationFlag.whenComplete((result, throwable) -> {

                    // The activation info is checked again when the future completes; if the
                    // wizard's info was replaced in the meantime, the old result is dropped.
                    if (connectionInfo.equals(page.getActivationWizard().getActivationInfo()))
                    {
                        if (throwable != null) Logger.warn(throwable);
                        else
                        {
                            // The completion callback may arrive on another thread, and these
                            // steps touch widgets and wizard state, so they run through syncExec.
                            WidgetUtils.syncExec(() -> {
                                page.spinner.hide();
                                page.loginDone = true;
                                page.registered = true;
                                LicenseCheck.getInstance().refresh();
                                AppInfo.refreshLicense();
                                // In a non-standalone wizard, the license is fetched again through
                                // LicenseManager only when the refreshed license is not both
                                // active and valid; a standalone wizard always notifies the
                                // window.
                                if (!page.getActivationWizard().isStandalone())
									{
										if (!(AppInfo.getLicense().isActive() && LicenseCheck.getInstance().isValid()))
										{
											new LicenseManager().update(true);
											AppInfo.refreshLicense();
											AppWindow.getInstance().onLicenseChange();
										}
									}
									else
									{
										AppWindow.getInstance().onLicenseChange();
									}

									// canFlipToNextPage now returns true because loginDone was set
									// above, so this advances as long as the page is still
									// visible.
									if (page.isPageVisible() && page.canFlipToNextPage())
									{
										IWizardPage pageToShow = page.getNextPage();
										if (pageToShow != null)
											page.getContainer().showPage(pageToShow);
									}
                            });
                        }
                    }
                });
            }
            catch (Exception e)
            {
                // Setting loginDone makes canFlipToNextPage return true even though authentication
                // never started.
                page.loginDone = true;
                Logger.error(e);
            }
        }
    }
}
