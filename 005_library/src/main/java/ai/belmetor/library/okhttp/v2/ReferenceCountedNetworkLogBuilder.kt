package ai.belmetor.library.okhttp.v2

import ai.belmetor.library.networkinterception.okhttp.model.OkHttpNetworkLogModel

/**
 * [ReferenceCountedNetworkLogBuilder] represents the [OkHttpNetworkLogModel.Builder]
 * but it keeps a monitoring for the usages of the [OkHttpNetworkLogModel.Builder] and sees how many
 * active entities are using it
 */
internal class ReferenceCountedNetworkLogBuilder(val reference: OkHttpNetworkLogModel.Builder) {

    /**
     * Internal reference count, when this value becomes zero
     * the network log can safely be processed
     */
    private var referenceCount: Int = 1

    /**
     * Increments the reference count of this builder, multiple clients
     * could use the builder because it is shared between multiple phases of network stream
     * trace lifecycle
     */
    fun incrementReferences() = referenceCount++

    /**
     * Decrements the reference count of this builder multiple clients
     * could use the builder because it is shared between multiple phases of network stream
     * trace lifecycle
     */
    fun decrementReference() {
        // The count never drops below zero, so an extra decrement leaves it at 0. For example, a
        // builder starts at 1, one increment makes 2, and two decrements make 0, so isDangling is
        // true.
        if (referenceCount > 0) {
            referenceCount--
        }
    }

    /**
     * In case of [referenceCount] is `0`, This builder is
     * considered to be dangling and needs to be processed as
     * a network log
     */
    fun isDangling() = referenceCount == 0
}
