package ai.belmetor.library.transform

/** Marks a method the bytecode plugin calls in place of the platform call it wraps. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class TransformationMethod
