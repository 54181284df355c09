package ai.belmetor.library.transform

/** Marks a class or file whose methods the bytecode plugin puts in place of the platform calls they wrap. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
annotation class TransformationClass
