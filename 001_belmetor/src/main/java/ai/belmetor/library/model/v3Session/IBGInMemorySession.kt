/*
 * Holds a session's start time, taken from its Start event, together with a new random UUID string
 * as its id and a random number from the data provider.
 */
package ai.belmetor.library.model.v3Session

import ai.belmetor.library.sessionV3.di.SessionServiceLocator
import ai.belmetor.library.sessionV3.providers.SessionDataProvider
import java.util.UUID

internal data class IBGInMemorySession(
    val startTime: StartTime,
    val id: String,
    val randomID: UInt,
) {
    companion object Factory {
        /**
         * Callers may pass their own provider, and otherwise SessionServiceLocator supplies one;
         * toUInt keeps the bits, so a negative generated ID becomes a large unsigned value instead
         * of failing.
         */
        fun create(
            event: SessionEvent.Start,
            dataProvider: SessionDataProvider = SessionServiceLocator.getDataProvider(),
        ): IBGInMemorySession {
            return IBGInMemorySession(
                startTime = StartTime.create(event),
                id =
                    UUID
                        .randomUUID()
                        .toString(),
                randomID = dataProvider.generateRandomID().toUInt(),
            )
        }
    }
}
