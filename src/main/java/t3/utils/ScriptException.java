package t3.utils;

/**
 * A failure while reading or running a script, carrying the script text it concerns.
 */
public class ScriptException extends Exception {

    private final String script;

    public ScriptException(String message, Throwable cause, String script) {
        super(message, cause);
        this.script = script;
    }

    public String getScript() {
        return script;
    }
}
