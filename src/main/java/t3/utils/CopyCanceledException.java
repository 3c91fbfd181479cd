package t3.utils;

/**
 * Thrown when the user cancels a copy, paste or delete that is under way.
 */
public class CopyCanceledException extends Exception {

    public CopyCanceledException(String message) {
        super(message);
    }
}
