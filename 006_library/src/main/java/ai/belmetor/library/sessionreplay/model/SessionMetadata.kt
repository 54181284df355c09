/*
 * Holds the metadata sent with a replay session plus optional APM launch data. All values are read
 * once from an internal Builder at construction, after SRData.customize has had the chance to fill
 * that builder.
 */
package ai.belmetor.library.sessionreplay.model

import androidx.annotation.StringDef

class SessionMetadata private constructor(
    builder: Builder,
) {
    // Metadata
    val device: String = builder.device
    val os: String = builder.os
    val appVersion: String = builder.appVersion
    val sessionDurationInSeconds: Long = builder.sessionDurationInSeconds
    val networkLogs: List<NetworkLog>? = builder.networkLogs
    /**
     * Unlike the other fields, this stays writable after build, so the link to a review can be set
     * later.
     */
    var linkedToReview: Boolean = builder.linkedToReview

    // APM Metadata
    @LaunchType
    val launchType: String? = builder.launchType
    val launchDuration: Long? = builder.launchDuration

    internal class Builder(
        var device: String,
        var os: String,
        var appVersion: String,
        var sessionDurationInSeconds: Long,
        var linkedToReview: Boolean,
        @LaunchType var launchType: String? = null,
        var launchDuration: Long? = null,
        var networkLogs: List<NetworkLog>? = null,
    ) {
        fun build(): SessionMetadata = SessionMetadata(this)
    }

    @Target(
        AnnotationTarget.PROPERTY,
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.TYPE,
        AnnotationTarget.LOCAL_VARIABLE,
    )
    @Retention(AnnotationRetention.RUNTIME)
    @StringDef(LaunchType.COLD, LaunchType.WARM, LaunchType.HOT)
    annotation class LaunchType {
        companion object {
            const val COLD = "Cold"
            const val WARM = "Warm"
            const val HOT = "Hot"
        }
    }

    /**
     * As a data class, its equality and hashing come from url, duration and statusCode.
     */
    data class NetworkLog(
        val url: String?,
        val duration: Long,
        val statusCode: Int,
    )
}
