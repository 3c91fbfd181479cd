package t3.utils.settings;

/**
 * Settings that put the user in variant "A" or "B" of a feature.
 */
public enum SettingKey {
    FeatureTour,
    GlobalToolbar
}
