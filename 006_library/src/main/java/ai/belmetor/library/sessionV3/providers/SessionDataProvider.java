package ai.belmetor.library.sessionV3.providers;

import ai.belmetor.library.model.v3Session.Session;
import ai.belmetor.library.model.v3Session.StartTime;

/**
 * Combines the device, user and status providers with session readiness and building.
 */
public interface SessionDataProvider extends DeviceInfoProvider, UserInfoProvider, ProductionUsageProvider {

    boolean isSessionReady();

    Session buildSession(StartTime startTime);

    /** The random part of a new session's id. */
    int generateRandomID();
}
