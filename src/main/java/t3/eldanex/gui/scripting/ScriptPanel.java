package t3.eldanex.gui.scripting;

/**
 * Tab content that edits a script; found in a tab manager by its type.
 */
public interface ScriptPanel {
}
