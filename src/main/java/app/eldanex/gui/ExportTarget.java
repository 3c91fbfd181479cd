/*
 * Describes one export target by its name, mode and enabled state, together with its owning
 * window. Values are set only by the constructor and read through getters.
 */
package app.eldanex.gui;

import t3.utils.export.TargetMode;

class ExportTarget {
    private final String name;
    private TargetMode mode;
    private boolean enabled;
    final AppWindow owner;

    public ExportTarget(AppWindow owner, String name, TargetMode mode, boolean enabled) {
        this.owner = owner;
        this.name = name;
        this.mode = mode;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public TargetMode getMode() {
        return this.mode;
    }

    public String getName() {
        return name;
    }


}
