package t3.eldanex.mongodb.shell.layout;

import t3.utils.settings.SettingsKey;

/**
 * The stored weights of the shell editor's split between the editor and its side pane.
 */
public final class SplitWeights {

    private static final String KEY = "splitWeights";

    private SplitWeights() {
    }

    /** The stored two weights, or the defaults when none are stored. */
    public static int[] load(SettingsKey settings, int first, int second) {
        int[] weights = settings.getWeights(KEY);
        return weights != null && weights.length == 2 ? weights : new int[] {first, second};
    }

    public static void store(SettingsKey settings, int[] weights) {
        settings.putWeights(KEY, weights);
    }
}
