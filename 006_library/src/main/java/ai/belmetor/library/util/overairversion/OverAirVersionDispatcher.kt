/*
 * Asks the factory for the handler that matches the type, then passes the same type on.
 */
package ai.belmetor.library.util.overairversion

internal class OverAirVersionDispatcher(
    private val onAirVersionHandlerFactory: OverAirVersionFactory
) {
    fun dispatch(version: String?, type: Int, isSetByUser: Boolean?) {
        onAirVersionHandlerFactory.create(type).applyVersion(version, type, isSetByUser)
    }
}
