/*
 * Runs an action so that its exceptions are handled instead of reaching the caller.
 */
package ai.belmetor.library.core.eventbus.eventpublisher

internal interface IBGEventBusExceptionHandler {
    fun runDefensive(action: () -> Unit)
}
