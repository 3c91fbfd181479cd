package t3.utils.export;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which target modes a collection copy may use: all of them, only replacing (views), only a new
 * name (a collection copied into itself), or a new name or appending (a duplicate in its own
 * database).
 */
public enum DuplicateMode {
    DEFAULT(EnumSet.allOf(TargetMode.class)),
    REPLACE_ONLY(EnumSet.of(TargetMode.REPLACE_TARGET, TargetMode.CREATE_NEW_TARGET)),
    COPY_INTO_SELF(EnumSet.of(TargetMode.CREATE_NEW_TARGET)),
    DUPLICATE(EnumSet.of(TargetMode.CREATE_NEW_TARGET, TargetMode.APPEND));

    private final Set<TargetMode> allowed;

    DuplicateMode(Set<TargetMode> allowed) {
        this.allowed = allowed;
    }

    public boolean allows(TargetMode mode) {
        return allowed.contains(mode);
    }
}
