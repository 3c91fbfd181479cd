package t3.utils.export.formatui;

/**
 * Why a unit panel is refreshed: its options changed, only its target changed, or its unit ran.
 */
public enum RefreshEvent {
    OPTIONS, TARGET, RUN
}
