/*
 * Pairs a numeric event id with its TimeCapture.
 */
package ai.belmetor.library.networkinterception.okhttp.model

import ai.belmetor.library.model.TimeCapture

data class OkHttpEvent(
    val id: Int,
    val timeCapture: TimeCapture
)
