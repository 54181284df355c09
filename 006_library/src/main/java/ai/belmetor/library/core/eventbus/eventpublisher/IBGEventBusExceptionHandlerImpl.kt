/*
 * Runs the action and reports any Exception as a non-fatal diagnostic, with an empty message when
 * it has none. Errors are not caught and still propagate.
 */
package ai.belmetor.library.core.eventbus.eventpublisher

import ai.belmetor.library.diagnostics.IBGDiagnostics

internal object IBGEventBusExceptionHandlerImpl : IBGEventBusExceptionHandler {
    override fun runDefensive(action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            IBGDiagnostics.reportNonFatalAndLog(e, e.message ?: "", "BELMETOR-Core")
        }
    }
}
