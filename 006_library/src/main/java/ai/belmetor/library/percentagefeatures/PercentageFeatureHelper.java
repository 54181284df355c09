/*
 * Updates a feature's backend value through SettingsManager. It keeps or draws the SDK value, then
 * saves the feature and its enabled flag.
 */
package ai.belmetor.library.percentagefeatures;

import ai.belmetor.library.settings.SettingsManager;
import ai.belmetor.library.util.MathUtils;

abstract public class PercentageFeatureHelper {

    public static void updateFeature(String featureKey, double beValue) {
        // Does nothing without a key or a SettingsManager instance.
        if (featureKey == null || SettingsManager.getInstance() == null) return;

        PercentageFeature feature = SettingsManager.getInstance().getPercentageFeature(featureKey);

        // Draws a new SDK value only when either stored value is 0. For example, stored be 0.5 and
        // sdk 0.2 keeps 0.2.
        if (feature.getBeValue() == 0 || feature.getSdkValue() == 0) {
            feature.setSdkValue(MathUtils.generateRandomNumber(1.0));
        }

        feature.setBeValue(beValue);

        // Uses the same rule as PercentageFeature.isEnabled, applied to the new beValue.
        boolean isEnabled = beValue != 0 && feature.getSdkValue() <= beValue;

        if (SettingsManager.getInstance() != null) {
            SettingsManager.getInstance().savePercentageFeature(featureKey, feature);
            SettingsManager.getInstance().setFeatureEnabled(featureKey, isEnabled);
        }
    }
}
