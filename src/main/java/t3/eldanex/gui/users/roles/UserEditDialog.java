/*
 * Shows a role as a name field and two JSON array fields, privileges and inherited roles, read
 * with rolesInfo for an existing role and left empty for a new one. The mode decides the title,
 * whether the fields can be edited and whether OK saves; the caller sets the connection and role
 * before open because the title and the lookup use them.
 */
package t3.eldanex.gui.users.roles;

import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection3;
import t3.eldanex.gui.users.UserService;
import t3.utils.auth.model.RoleRecord;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Creates, changes or shows a role: its name and, as JSON arrays, its privileges and inherited
 * roles. OK runs createRole or updateRole and keeps the dialog open when it fails.
 */
public class UserEditDialog extends Dialog {

    private final UserService service;
    private final EditMode mode;
    private Connection3 connection;
    private RoleRecord role;
    private Text nameText;
    private Text privilegesText;
    private Text rolesText;

    public UserEditDialog(Shell shell, UserService service, EditMode mode) {
        super(shell);
        this.service = service;
        this.mode = mode;
    }

    public void setConnection(Connection3 connection) {
        this.connection = connection;
    }

    public void setRole(RoleRecord role) {
        this.role = role;
    }

    public RoleRecord getRole() {
        return role;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText((mode == EditMode.ADD_NEW_2_6 ? "Add Role to " : mode == EditMode.EDIT_2_6 ? "Edit Role of " : "Role of ") + role.getDatabase());
    }

    private Text field(Composite area, String label, String value, int style) {
        new Label(area, SWT.NONE).setText(label);
        Text text = new Text(area, SWT.BORDER | style);
        text.setText(value);
        text.setEditable(mode != EditMode.VIEW_2_6);
        // Multi-line fields grow vertically with a 150 high hint; single-line ones pass -1, the
        // SWT default height.
        text.setLayoutData(LayoutDataBuilder.create().grab(true, (style & SWT.MULTI) != 0).hint(450, (style & SWT.MULTI) != 0 ? 150 : -1).build());
        return text;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().build());
        // No lookup in add mode; a role that rolesInfo does not find also gives null, so both
        // arrays then start as [].
        Document info = mode == EditMode.ADD_NEW_2_6 ? null : service.roleInfo(connection, role);
        nameText = field(area, "Role name:", role.getName(), SWT.SINGLE);
        // Overrides the setting from field: only a new role's name can be typed, whatever the
        // mode.
        nameText.setEditable(mode == EditMode.ADD_NEW_2_6);
        privilegesText = field(area, "Privileges:", json(info, "privileges"), SWT.MULTI | SWT.V_SCROLL);
        rolesText = field(area, "Inherited roles:", json(info, "roles"), SWT.MULTI | SWT.V_SCROLL);
        return area;
    }

    private static String json(Document info, String key) {
        // Wraps the value under a dummy key so a bare array can be written as JSON, then strips
        // the wrapper: {"a": [...]} becomes [...], and a null info gives [].
        return new Document("a", info == null ? List.of() : info.get(key)).toJson().replaceFirst("^\\{\"a\": ", "").replaceFirst("}$", "");
    }

    private static List<Document> documents(String array) {
        // Document.parse needs an object, so the array is wrapped the same way; a blank field
        // counts as [], and text that does not parse throws, which okPressed shows as an error.
        return Document.parse("{\"a\": " + (array.isBlank() ? "[]" : array) + "}").getList("a", Document.class);
    }

    @Override
    protected void okPressed() {
        // View mode saves nothing and just closes.
        if (mode != EditMode.VIEW_2_6) {
            try {
                RoleRecord saved = new RoleRecord(nameText.getText().trim(), role.getDatabase());
                service.saveRole(connection, saved, documents(privilegesText.getText()), documents(rolesText.getText()), mode == EditMode.ADD_NEW_2_6);
                // Set only after a successful save, so getRole returns the trimmed new name with
                // the original database.
                role = saved;
            } catch (RuntimeException e) {
                MessageDialogs.showError(getShell(), "Role", e);
                // Keeps the dialog open with the text as typed.
                return;
            }
        }
        super.okPressed();
    }
}
