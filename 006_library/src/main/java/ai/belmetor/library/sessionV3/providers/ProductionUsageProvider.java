package ai.belmetor.library.sessionV3.providers;

/**
 * The app's store link and which of the SDK's products the app uses.
 */
public interface ProductionUsageProvider {

    String getStoreURL();

    boolean isBugsUsed();

    boolean isSurveysUsed();

    boolean isCrashesUsed();

    boolean isFeatureRequestsUsed();

    boolean isApmUsed();
}
