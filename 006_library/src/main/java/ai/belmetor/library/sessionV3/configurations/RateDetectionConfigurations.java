package ai.belmetor.library.sessionV3.configurations;

/**
 * Read-only view of the rating dialog detection's enablement, data collection and custom rating window.
 */
public interface RateDetectionConfigurations {
    boolean isEnabled();

    boolean isDataCollectionEnabled();

    long getCustomRatingWindow();
}
