package ai.belmetor.core.networking

/** Marks the core networking API that is meant for the SDK's own modules. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class InternalCoreApi
