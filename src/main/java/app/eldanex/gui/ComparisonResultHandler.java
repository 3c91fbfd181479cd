/*
 * Turns a finished comparison result into one closable tab per compared item, each pairing the
 * item's left and right connections, and reports failures in an error dialog. runComparison
 * delegates to runComparisonAt with selection on, an empty name and the current time. On
 * completion, the owner window re-applies its execution state to its shell.
 */
package app.eldanex.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import t3.compare.engine.ComparisonHandler;
import t3.compare.gui.ComparisonPanel;
import t3.compare.engine.ComparisonResult;
import t3.compare.model.ComparisonItem;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.TabManager;
import t3.utils.gui.dialogs.MessageDialogs;

class ComparisonResultHandler extends ComparisonHandler
{
    /**
     * Supplies the shell used as the parent of error dialogs and as the target when execution
     * state is re-applied.
     */
    final AppWindow owner;

    ComparisonResultHandler(final AppWindow owner)
    {
        this.owner = owner;
    }

    @Override
    public void runComparison(final List<Connection3> left, final List<Connection3> right, final ComparisonResult result, final TabManager tabManager)
    {
        // With an empty name, tab labels get no name-and-timestamp prefix and start directly with
        // the connection text.
        this.runComparisonAt(left, right, result, tabManager, true, "", Instant.now());
    }

    @Override
    public void runComparisonAt(final List<Connection3> left, final List<Connection3> right, final ComparisonResult result, final TabManager tabManager,
            final boolean select, final String name, final Instant instant)
    {
        // A null result does nothing: no activity is logged, no tab is created and no dialog is
        // shown.
        if (result == null)
        {
            return;
        }

        try
        {
            ActivityLogger.INSTANCE.logRanComparisonInDataCompareAndSync(result);
            for (final ComparisonItem item : result.getItems())
            {
                // The focused folder is read again for every item, so each new tab lands wherever
                // focus is at that moment.
                final DockTabFolder folderToAddTo = tabManager.getFocusedFolder();
                Connection3 leftConnection = null;
                // Connections are matched by id, and the last match wins if several share an id;
                // with no match the value stays null and is passed as null to the panel and to
                // formatConnection, which also gets the item's host and port.
                for (final Connection3 c : left)
                {
                    if (Objects.equals(c.getId(), item.getLeft().getId()))
                    {
                        leftConnection = c;
                    }
                }
                Connection3 rightConnection = null;
                for (final Connection3 c : right)
                {
                    if (Objects.equals(c.getId(), item.getRight().getId()))
                    {
                        rightConnection = c;
                    }
                }

                final ComparisonPanel view = ComparisonPanel.create(
                        folderToAddTo,
                        item,
                        "New comparison",
                        leftConnection,
                        rightConnection,
                        this);
                final DTabItem tab = tabManager.addTab(folderToAddTo, false);
                tab.setShowClose(true);
                // The instant is shown in the system default zone; the label reads name, "@", the
                // ISO local date-time and a space, then left→right connection text.
                final ZonedDateTime localTime = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
                final StyledString label = name.isEmpty()
                        ? new StyledString("")
                        : new StyledString(name + "@" + localTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " ");
                label.append(Connection3.formatConnection(leftConnection, item.getLeft().getHost(), item.getLeft().getPort()))
                        .append("→")
                        .append(Connection3.formatConnection(rightConnection, item.getRight().getHost(), item.getRight().getPort()));

                tab.setStyledText(label);
                tab.setControl(view);
                if (select)
                {
                    tabManager.selectTab(tab);
                }
            }
        }
        catch (final Exception e)
        {
            // Any exception ends the loop, so items after the failing one get no tab while tabs
            // already added stay open.
            Logger.error(e);
            MessageDialogs.showError(this.owner.getShell(), "Couldn't run comparison", e);
        }
    }

    @Override
    public void onComplete()
    {
        this.owner.applyExecState(this.owner.getShell());
    }
}
