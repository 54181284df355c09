package ai.belmetor.core.datahub

/** Entry intake of the hub. */
interface BatchSubmitter {
    fun submit(entry: BatchItem)
}
