package ai.belmetor.library.sessionV3.configurations;

/**
 * Read-only view of the enablement, data collection and interval settings.
 */
public interface SessionEnablementConfigurations {
    boolean isEnabled();

    boolean isDataCollectionEnabled();

    long getSessionInterval();
}
