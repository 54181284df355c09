/*
 * Wraps a mode and listener into Args, then delegates to the factory's create.
 */
package ai.belmetor.library.sessionreplay.capturing

internal fun LogCaptureFactory.create(
    mode: Int,
    receiver: CaptureListener,
) = create(LogCaptureFactory.Args(mode, receiver))
