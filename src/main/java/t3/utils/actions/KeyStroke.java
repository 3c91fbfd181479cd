package t3.utils.actions;

import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.jface.bindings.keys.formatting.IKeyFormatter;
import org.eclipse.jface.bindings.keys.formatting.NativeKeyFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

/**
 * One key combination: modifier keys plus a key. Letters count in upper case and keypad Enter as
 * Enter. The text form (toString, parse) is the platform-neutral one kept in the keymap settings.
 */
public final class KeyStroke {

    private static final IKeyFormatter FORMATTER = new NativeKeyFormatter();

    private final org.eclipse.jface.bindings.keys.KeyStroke stroke;

    private KeyStroke(org.eclipse.jface.bindings.keys.KeyStroke stroke) {
        this.stroke = stroke;
    }

    /** The keys held after the event: a pressed modifier key counts as a modifier. */
    public static KeyStroke fromKeyEvent(KeyEvent e) {
        return (e.keyCode & SWT.MODIFIER_MASK) != 0 ? of(0, e.stateMask | e.keyCode) : of(e.keyCode, e.stateMask);
    }

    public static KeyStroke of(int keyCode, int stateMask) {
        int key = keyCode == SWT.KEYPAD_CR ? SWT.CR : keyCode;
        if (key > 0 && key < 0x10000 && Character.isLetter(key)) {
            key = Character.toUpperCase(key);
        }
        return new KeyStroke(SWTKeySupport.convertAcceleratorToKeyStroke((stateMask & SWT.MODIFIER_MASK) | key));
    }

    /** Reads the text form, for example "M1+S" or "CTRL+SHIFT+DEL". */
    public static KeyStroke parse(String text) {
        try {
            return new KeyStroke(org.eclipse.jface.bindings.keys.KeyStroke.getInstance(text));
        } catch (ParseException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a key stroke: " + text, e);
        }
    }

    /** The text shown to the user, such as "Ctrl+S". */
    public String getLabel() {
        return FORMATTER.format(stroke);
    }

    /** False while only modifier keys are held. */
    public boolean isComplete() {
        return stroke.isComplete();
    }

    /** The SWT accelerator value (modifiers plus key). */
    public int getAccelerator() {
        return SWTKeySupport.convertKeyStrokeToAccelerator(stroke);
    }

    public boolean matches(int keyCode, int stateMask) {
        return equals(of(keyCode, stateMask));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyStroke && stroke.equals(((KeyStroke) o).stroke);
    }

    @Override
    public int hashCode() {
        return stroke.hashCode();
    }

    @Override
    public String toString() {
        return stroke.toString();
    }
}
