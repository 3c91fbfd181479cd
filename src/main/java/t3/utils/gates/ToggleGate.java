package t3.utils.gates;

import t3.utils.policy.AdminPolicy;
import t3.utils.policy.PolicyReader;

/**
 * Switches an administrator sets by policy: telemetry ("DisableTelemetry"), the audit log
 * ("EnableAuditLog") and the name of the target database product in the window title
 * ("TargetName").
 */
public final class ToggleGate {

    private ToggleGate() {
    }

    /** Whether a policy fixes the telemetry setting. */
    public static boolean isManaged() {
        return PolicyReader.getBoolean("DisableTelemetry") != null;
    }

    /** Whether a policy turns telemetry off. */
    public static boolean isDisabled() {
        return Boolean.TRUE.equals(PolicyReader.getBoolean("DisableTelemetry"));
    }

    /** Whether actions are written to the audit log. */
    public static boolean isAuditEnabled() {
        return Boolean.TRUE.equals(PolicyReader.getBoolean("EnableAuditLog"));
    }

    /** The target product named in the window title; null for the default. */
    public static String getTargetName() {
        Object value = AdminPolicy.getValue("TargetName");
        return value instanceof String ? (String) value : null;
    }
}
