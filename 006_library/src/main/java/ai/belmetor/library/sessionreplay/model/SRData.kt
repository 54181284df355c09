/*
 * Sealed replay data that writes itself into a SessionMetadata.Builder through customize;
 * ApmSRMetadata sets the launch fields, and sets network logs only when the replay configuration
 * enables them.
 */
package ai.belmetor.library.sessionreplay.model

import ai.belmetor.library.sessionreplay.di.SessionReplayServiceLocator

internal sealed class SRData {
    abstract fun customize(builder: SessionMetadata.Builder)

    class ApmSRMetadata(
        @SessionMetadata.LaunchType val launchType: String? = null,
        val launchDuration: Long? = null,
        val networkLogs: List<SessionMetadata.NetworkLog>? = null,
    ) : SRData() {
        override fun customize(builder: SessionMetadata.Builder) {
            builder.launchType = launchType
            builder.launchDuration = launchDuration

            // When network logs are disabled, the builder's existing networkLogs value is left
            // untouched and is not reset to null.
            if (SessionReplayServiceLocator
                    .replayConfigurationsProvider
                    .isNetworkLogsEnabled
            ) {
                builder.networkLogs = networkLogs
            }
        }
    }
}
