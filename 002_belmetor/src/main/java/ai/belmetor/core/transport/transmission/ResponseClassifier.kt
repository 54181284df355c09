package ai.belmetor.core.transport.transmission

import ai.belmetor.core.transport.http.TransportResponse

/** Maps a response to a [TransmissionResult]. */
interface ResponseClassifier {
    fun classify(response: TransportResponse): TransmissionResult
}
