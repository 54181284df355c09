/*
 * Builds the Session record for a new v3 session and answers the other provider calls by
 * delegation. The device, user and production usage interfaces are forwarded to the three
 * constructor providers. These default to the real implementations, and a caller can pass others
 * in their place. Session readiness is read live from SessionManager's current session.
 */
package ai.belmetor.library.sessionV3.providers

import ai.belmetor.library.model.v3Session.Session
import ai.belmetor.library.model.v3Session.SessionProductionUsage
import ai.belmetor.library.model.v3Session.SessionUserData
import ai.belmetor.library.model.v3Session.StartTime
import ai.belmetor.library.sessionV3.manager.SessionManager
import kotlin.random.Random

/** Builds a v3 session's data from the device, user and production usage providers. */
internal class SessionDataProviderImpl(
    private val deviceInfo: DeviceInfoProvider = DeviceInfoProviderImpl(),
    private val userInfo: UserInfoProvider = UserInfoProviderImpl(),
    private val status: ProductionUsageProvider = ProductionUsageProviderImpl(),
) : SessionDataProvider,
    DeviceInfoProvider by deviceInfo,
    UserInfoProvider by userInfo,
    ProductionUsageProvider by status {

    /** True while a v3 session runs. */
    override fun isSessionReady(): Boolean = SessionManager.getCurrentSession() != null

    /**
     * Reads every field from the providers at call time, so the record holds the user, product
     * usage and device as they were when SessionManager started the session with this start time.
     */
    override fun buildSession(startTime: StartTime): Session = Session(
        startTime = startTime,
        userData = SessionUserData.create(userInfo),
        productionUsage = SessionProductionUsage.create(status),
        os = deviceInfo.os,
        device = deviceInfo.deviceModel,
        appVersion = deviceInfo.appVersion,
        locale = deviceInfo.locale,
        isTablet = deviceInfo.isTablet,
        screenSize = deviceInfo.screenSize,
        deviceId = deviceInfo.deviceId,
        isRooted = deviceInfo.isRooted,
    )

    /**
     * Any Int, including zero and negatives, from Kotlin's default random source. Nothing checks
     * it against ids handed out earlier.
     */
    override fun generateRandomID(): Int = Random.nextInt()
}
