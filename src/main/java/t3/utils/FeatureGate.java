package t3.utils;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.TrialDialogs;

/**
 * Guards the opening of a feature: tells the user which edition includes a feature they lack.
 */
public final class FeatureGate {

    private FeatureGate() {
    }

    public static boolean isAvailable(Shell shell, Feature feature) {
        if (AppInfo.hasFeature(feature)) {
            return true;
        }
        TrialDialogs.showFeatureDisabled(shell, feature.getFeature(), feature.getFeature() + " is available from "
                + feature.minimumEnablingEdition().getFullAppName() + " on.", feature);
        return false;
    }
}
