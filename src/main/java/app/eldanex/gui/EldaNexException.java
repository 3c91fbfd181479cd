/*
 * Checked exception that carries only a message, with no cause attached.
 */
package app.eldanex.gui;

public class EldaNexException extends Exception {

    public EldaNexException(String message) {
        super (message);
    }
	
}
