/*
 * Checked exception offering an empty constructor and a message-only constructor, nothing more.
 */
package t3.eldanex.gui.editor;

public class ShellException extends Exception
{
    public ShellException()
    {
    }

    public ShellException( String s )
    {
        super( s );
    }
}
