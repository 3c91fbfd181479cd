package t3.utils.shell.output;

/**
 * Text the mongo shell printed, e.g. its start banner.
 */
public class ShellOutput {

    private final String text;

    public ShellOutput(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
