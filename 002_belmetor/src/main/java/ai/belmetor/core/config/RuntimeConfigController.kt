package ai.belmetor.core.config

/** Owns the config lifecycle: the cold-start config, remote reloads and runtime overrides. */
internal interface RuntimeConfigController : RuntimeConfigMutator {
    val configStore: ColdStartConfig

    fun reload()

    fun apply()
}
