package ai.belmetor.library.internal.trunkmanagement

/**
 * Trunk flags of this build.
 */
internal object TrunkFlags {
    /** The phoenix architecture may run once the architecture sync has written its marker. */
    @JvmStatic
    @Volatile
    var phoenixArch: Boolean = true
}
