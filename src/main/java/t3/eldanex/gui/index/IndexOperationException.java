/*
 * An IllegalArgumentException that keeps its message and an integer code, both returned unchanged
 * by the getters.
 */
package t3.eldanex.gui.index;

public class IndexOperationException extends IllegalArgumentException {
    private String message;
    private int code;

    public IndexOperationException(String message, int code) {
        super(message);
        this.message = message;
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
