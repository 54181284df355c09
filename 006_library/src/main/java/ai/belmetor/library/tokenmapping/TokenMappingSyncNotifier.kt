package ai.belmetor.library.tokenmapping

/** Tells [MappedTokenChangedEventBus] subscribers that a new mapped token is stored. */
internal object TokenMappingSyncNotifier {
    fun notifyChanged() {
        MappedTokenChangedEventBus.post(true)
    }
}
