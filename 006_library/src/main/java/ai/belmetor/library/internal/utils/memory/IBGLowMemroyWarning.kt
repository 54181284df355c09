/*
 * Defines an exception type that carries only a message string.
 */
package ai.belmetor.library.internal.utils.memory

internal class IBGLowMemroyWarning(message: String) : Exception(message)
