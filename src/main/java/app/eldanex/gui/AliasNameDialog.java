/*
 * A rename dialog for the alias of a connection-tree node, built on TabNameDialog with a validator
 * created before the dialog exists. The validator trims the input and then checks it in a fixed
 * order: blank, length, unchanged alias, alias clash, name clash, then forbidden characters. The
 * first check that fails decides the message. The duplicate-name message is shown as a warning and
 * every other message as an error. The dialog's starting width is taken from that same
 * duplicate-name text.
 */
package app.eldanex.gui;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.MessageLevel;
import t3.utils.gui.dialogs.TabNameDialog;
import t3.utils.opentree.ConnectionTreeContentProvider;
import t3.utils.opentree.NodeTreeViewer;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.folders.ConnectionHost;

class AliasNameDialog extends TabNameDialog {

    private static final int MAX_ALIAS_LENGTH = 50;

    private static final char[] FORBIDDEN_CHARS = new char[]{
            '$',
            '\n',
            '\t',
    };

    private static final String DUPLICATE_NAME_MESSAGE = "There is already an element with the same name at the same level in the connection tree.";

    final ConnectionTree outer;

    AliasNameDialog(ConnectionTree ct,
                    Shell parentShell,
                    String dialogTitle,
                    String initialValue,
                    DataSourceNode node) {
        // buildValidator has to be static because it runs inside the super call, before this.outer
        // is assigned, so it gets the viewer and node as arguments.
        super(parentShell, dialogTitle, initialValue, node.getAlias(), buildValidator(ct.getTreeViewer(), node));
        this.outer = ct;
    }

    @Override
    protected Point getInitialSize() {
        var dialogShell = getShell();
        // A hint of -1 is SWT.DEFAULT, so the height is the shell's preferred height, while the
        // width hint comes from measuring the duplicate-name message.
        var minimumSize = dialogShell.computeSize(measureText(DUPLICATE_NAME_MESSAGE), -1, true);
        return minimumSize;
    }

    @Override
    public void setErrorMessage(String message) {
        // Objects.equals does not throw on a null message. Only the exact duplicate-name text
        // becomes a warning; null, the empty string and all other messages reach showMessage at
        // ERROR level.
        if (Objects.equals(message, DUPLICATE_NAME_MESSAGE)) {
            showMessage(message, MessageLevel.WARNING);
        } else {
            showMessage(message, MessageLevel.ERROR);
        }
    }

    /** Returns an error message, an empty string to block without a message, or null when the alias is valid. */
    private static IInputValidator buildValidator(NodeTreeViewer viewer, DataSourceNode node) {
        return (String inputString) -> {
            if (inputString == null) {
                return "";
            }

            // Every later check sees the trimmed text, so "  db1  " is measured and compared as
            // "db1". Leading or trailing tabs and newlines are removed before the
            // forbidden-character scan runs.
            inputString = inputString.trim();

            if (inputString.isEmpty()) {
                return "";
            }

            // For example, 51 characters after trimming fail here and 50 pass.
            if (inputString.length() > MAX_ALIAS_LENGTH) {
                return String.format("Alias have a limit of %d characters.", MAX_ALIAS_LENGTH);
            }

            // Re-entering the node's current alias is blocked by the empty-string rule, so it
            // shows no message.
            if (inputString.equals(node.getAlias())) {
                return "";
            }

            // Alias clashes are checked before name clashes. Input that matches both a sibling
            // alias and a sibling name gets this error, not the warning.
            if (isAliasInUse(viewer, node, inputString)) {
                return "The selected alias is already in use. Please use a different name.";
            }

            if (isNameInUse(viewer, node, inputString)) {
                return DUPLICATE_NAME_MESSAGE;
            }

            // This scan runs only after the clash lookups, so input that is both a duplicate and
            // contains '$' reports the duplicate. One message covers all three characters.
            for (char forbiddenChar : FORBIDDEN_CHARS) {
                boolean found = inputString.indexOf(forbiddenChar) > -1;

                if (found) {
                    return "$ symbol, line breaks or tabs are not allowed in alias names.";
                }
            }

            return null;
        };
    }



    /**
     * Collects the aliases of the nodes the content provider returns and tests whether the alias
     * is among them. Each returned child must be a DataSourceNode, or the cast throws.
     */
    private static boolean isAliasInUse(NodeTreeViewer viewer, DataSourceNode node, String alias) {
        DataSourceNode parentNode = node.getParent();
        var contentProvider = (ConnectionTreeContentProvider) viewer.getContentProvider();

        // Under a ConnectionHost parent, the search does not use the host's children. It starts at
        // the host's database node and compares against the children of each of that node's
        // children, one level further down.
        if (parentNode instanceof ConnectionHost) {
            return
                    Arrays.stream(contentProvider.getChildren(((ConnectionHost) parentNode).getDatabase()))
                            .flatMap(o ->
                                    Arrays.stream(contentProvider.getChildren(o))
                            )
                            .map(o -> ((DataSourceNode) o).getAlias())
                            .toList()
                            .contains(alias);
        }

        return Arrays.stream(contentProvider.getChildren(parentNode))
                .map(o -> ((DataSourceNode) o).getAlias())
                .toList()
                .contains(alias);
    }



    /**
     * This is the same scan over the parent's children as isAliasInUse, but it compares getName
     * values and has no ConnectionHost special case.
     */
    private static boolean isNameInUse(NodeTreeViewer viewer, DataSourceNode node, String name) {
        DataSourceNode parentNode = node.getParent();

        var contentProvider = (ConnectionTreeContentProvider) viewer.getContentProvider();

        return Arrays.stream(contentProvider.getChildren(parentNode))
                .map(o -> ((DataSourceNode) o).getName())
                .toList()
                .contains(name);
    }
}
