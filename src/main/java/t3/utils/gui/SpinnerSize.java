package t3.utils.gui;

/**
 * The sizes of the busy spinner.
 */
public enum SpinnerSize {
    Spinner16x16(16);

    final int pixels;

    SpinnerSize(int pixels) {
        this.pixels = pixels;
    }
}
