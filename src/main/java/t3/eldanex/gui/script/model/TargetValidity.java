/*
 * Mutable validity flag for a script target, plus an optional path text kept for display when the
 * target is not valid.
 */
package t3.eldanex.gui.script.model;

import java.util.Optional;

public class TargetValidity {
    public Optional Sg;
    private volatile boolean Sh;

    public static TargetValidity createDefault() {
        return new TargetValidity(true, Optional.empty());
    }

    public TargetValidity(Boolean valid, Optional invalidPath) {
        this.Sh = valid.booleanValue();
        this.Sg = invalidPath;
    }

    public boolean isValid() {
        return this.Sh;
    }

    public void setValid(Boolean valid) {
        this.Sh = valid.booleanValue();
    }

    public void setInvalidPath(String invalidPath) {
        this.Sg = Optional.ofNullable(invalidPath);
    }

    /**
     * An empty Optional, including one set from null, reads as an empty string.
     */
    public String getInvalidPath() {
        return (String) this.Sg.orElse("");
    }
}
