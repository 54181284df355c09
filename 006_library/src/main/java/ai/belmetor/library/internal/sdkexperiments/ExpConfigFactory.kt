package ai.belmetor.library.internal.sdkexperiments

/** Creates an experiment's configuration, with a default for when the experiment is off. */
internal interface ExpConfigFactory<T : Any> {
    val defaultExpConfig: T

    fun createExpConfig(): T?
}
