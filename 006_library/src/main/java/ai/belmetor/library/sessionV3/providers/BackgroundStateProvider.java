package ai.belmetor.library.sessionV3.providers;

/**
 * Tells whether the app is in the background.
 */
public interface BackgroundStateProvider {
    boolean isAppInBackground();
}
