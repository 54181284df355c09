package ai.belmetor.library.networkinterception.okhttp.model

import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel

/**
 * A class representing a network log entry specifically for OkHttp requests.
 * This model includes OkHttp-specific events in addition to the standard network log fields.
 *
 * The class provides:
 * - OkHttp event tracking
 * - Builder pattern for construction
 *
 */
class OkHttpNetworkLogModel : NetworkLogModel {
    var events: List<OkHttpEvent>? = null
        private set

    private constructor(clientId: Int, url: String) : super(clientId, url)

    /**
     * Events are kept only when origin is an OkHttpNetworkLogModel, and the same list reference is
     * shared. A plain NetworkLogModel gives null events.
     */
    private constructor(origin: NetworkLogModel) : super(origin) {
        if (origin is OkHttpNetworkLogModel) {
            this.events = origin.events
        }
    }

    override fun newBuilder(): Builder {
        // The builder works on a copy, so building from it leaves this instance unchanged.
        return Builder(OkHttpNetworkLogModel(this))
    }


    /**
     * Builder class for creating [OkHttpNetworkLogModel] instances.
     * Provides a fluent interface for setting various properties of the OkHttpNetworkLogModel.
     */
    class Builder : NetworkLogModel.Builder {
        private var model: OkHttpNetworkLogModel

        constructor(model: OkHttpNetworkLogModel) : super(model) {
            this.model = model
        }

        constructor(clientId: Int, url: String) :
                this(OkHttpNetworkLogModel(clientId, url))

        constructor(networkLogModel: NetworkLogModel) :
                this(OkHttpNetworkLogModel(networkLogModel))

        /**
         * Sets the list of OkHttp events that occurred during the request lifecycle.
         *
         * @param events The list of [OkHttpEvent] instances to associate with this log entry
         * @return This builder instance for method chaining
         */
        fun setOkHttpEvents(events: List<OkHttpEvent>?): Builder {
            // Writes straight into the held model, so a model already returned by build() sees the
            // change.
            model.events= events
            return this
        }

        /**
         * Returns the OkHttp events associated with this network log entry.
         *
         * @return List of [OkHttpEvent] instances, or null if none are set
         */
        fun getOkHttpEvents(): List<OkHttpEvent>? {
            return model.events
        }

        @Synchronized
        override fun setStartTimeStampMs(timeStamp: Long): Builder {
            // Keeps the earliest start once a positive one is set. For example, 1000 then 1200
            // keeps 1000, then 900 replaces it. Synchronized because the check and the set must
            // not interleave.
            if (startTimestampMs > 0 && timeStamp >= startTimestampMs) {
                return this
            }
            super.setStartTimeStampMs(timeStamp)
            return this
        }

        override fun setDurationMus(duration: Long): Builder {
            // Duration only grows. For example, 500 then 300 keeps 500.
            if (duration <= durationMus) {
                return this
            }
            super.setDurationMus(duration)
            return this
        }

        /**
         * Builds and returns the [OkHttpNetworkLogModel] held by this builder, updated with the
         * current request and response state.
         *
         * @return The [OkHttpNetworkLogModel] instance.
         */
        override fun build(): OkHttpNetworkLogModel {
            // Every call returns the same model instance. A null request or response builder
            // clears that field.
            model.request = requestBuilder?.build()
            model.response = responseBuilder?.build()
            return model
        }
    }
}
