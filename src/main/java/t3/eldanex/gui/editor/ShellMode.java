package t3.eldanex.gui.editor;

/**
 * What a new IntelliShell tab starts with for the object it was opened on.
 */
public enum ShellMode {
    COLLECTION_FIND("db.getCollection(%s).find({})"),
    GET_USER("db.getUser(%s)"),
    GET_ROLE("db.getRole(%s, { showPrivileges: true })");

    private final String template;

    ShellMode(String template) {
        this.template = template;
    }

    /** The first script for the named object. */
    public String getScript(String name) {
        return String.format(template, t3.utils.shell.MongoShell.quote(name));
    }
}
