/*
 * Handles the Check for Updates menu item: a click disables the item and asks the update server
 * for the latest version on a background thread. The answer then goes to showResult on the UI
 * thread, which re-enables the item and shows one of four dialogs: unreachable, unreadable answer,
 * already latest, or newer version available. A null latest value stands for every failure,
 * whether a non-200 status or an exception.
 */
package app.eldanex.gui;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.ServerVersion;
import t3.utils.AppInfo;
import t3.utils.NamedThread;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Check for Updates: asks the update server for the latest version and tells whether it is newer
 * than this one. The server is the setting update.server.url, by default on this machine.
 */
class CheckUpdatesListener extends SelectionAdapter
{
	final MainMenuBuilder owner;
	final MenuItem item;

	CheckUpdatesListener(MainMenuBuilder owner, MenuItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// The item stays disabled until showResult runs, so it cannot start a second check while
		// one is pending.
		item.setEnabled(false);
		final String current = AppInfo.getBuild().getVersion();
		final URI uri = URI.create(System.getProperty("update.server.url", "http://127.0.0.1:8768") + "/latest?product="
				+ AppInfo.getBuild().getId() + "&version=" + current);
		new NamedThread(() -> {
			String latest = null;
			try
			{
				// The timeout bounds only connection setup, and no request timeout is set here, so
				// the rest of the send has no limit.
				final HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
						.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() == 200)
				{
					// The body is trimmed so a trailing newline does not fail the version pattern
					// in showResult.
					latest = response.body().trim();
				}
				else
				{
					Logger.warn("Update check failed: HTTP {}", response.statusCode());
				}
			}
			catch (Exception ex)
			{
				Logger.warn(ex, "Update check failed");
			}
			final String found = latest;
			// Dialogs must open on the UI thread, so the result is queued there instead of shown
			// from this thread.
			WidgetUtils.asyncExec(() -> showResult(current, found));
		}, "Check for updates").start();
	}

	private void showResult(String current, String latest)
	{
		WidgetUtils.setEnabled(item, true);
		if (latest == null || latest.isEmpty())
		{
			MessageDialogs.showWarning(owner.appWindow.getShell(), "Check for Updates", "The update server could not be reached.");
		}
		else if (!latest.matches("[0-9]+(\\.[0-9]+)*"))
		{
			// an answer that is no version, such as an error page
			MessageDialogs.showWarning(owner.appWindow.getShell(), "Check for Updates", "The answer of the update server could not be read.");
		}
		else if (ServerVersion.Release.parse(current).isAtLeast(ServerVersion.Release.parse(latest)))
		{
			MessageDialogs.showInfo(owner.appWindow.getShell(), "Check for Updates", "You are using the latest version (" + current + ").");
		}
		else
		{
			MessageDialogs.showInfo(owner.appWindow.getShell(), "Check for Updates", "Version " + latest + " is available. You are using " + current + ".");
		}
	}
}
