package ai.belmetor.library.networkinterception.dispatch

/**
 * Network Log Receiver Registry interface.
 */
internal interface NetworkLogReceiverRegistry {

    /**
     * Adds a new receiver to the dispatcher.
     *
     * @param receiver The receiver to add.
     */
    fun addReceiver(receiver: NetworkLogReceiver)

    /**
     * Removes a receiver from the dispatcher.
     *
     * @param receiver The receiver to remove.
     */
    fun removeReceiver(receiver: NetworkLogReceiver)

    /**
     * Adds a new receiver to the dispatcher.
     *
     * @param receiver The receiver to add.
     */
    operator fun plusAssign(receiver: NetworkLogReceiver) = addReceiver(receiver)

    /**
     * Removes a receiver from the dispatcher.
     *
     * @param receiver The receiver to remove.
     */
    operator fun minusAssign(receiver: NetworkLogReceiver) = removeReceiver(receiver)
}
