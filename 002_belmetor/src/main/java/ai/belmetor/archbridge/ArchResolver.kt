package ai.belmetor.archbridge

import ai.belmetor.library.internal.trunkmanagement.TrunkFlags
import android.content.Context
import androidx.annotation.VisibleForTesting
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * The SDK's runtime architecture resolver.
 *
 * [resolve] reports PHOENIX iff the `phoenixArch` trunk flag is ON AND the marker file is
 * present. A FLAG_OFF app can never resolve PHOENIX, whatever marker it carries. The marker
 * file is written (or removed) by the sync flow via [resolutionSync]. Otherwise the result
 * is LEGACY.
 */
object ArchResolver {

    private const val MARKER_RELATIVE_PATH = "belmetor-arch/phoenix.arch"
    private const val COIN_RELATIVE_PATH = "belmetor-arch/phoenix.rollout"
    private const val BASE_URL = "https://api.sdk-vendor.example"
    private const val OS_NAME = "android"

    /** The order key for the arch resolution sync. */
    const val SYNC_ORDER_KEY: String = "belmetor-arch-sync"

    @Volatile private var markerFile: File? = null

    // The single sync instance shared by all callers, so the sync interval gate applies
    // consistently.
    @Volatile private var resolutionSyncInstance: ResolutionSync? = null

    /** Locates the marker file under the given context's files directory. */
    @JvmStatic
    fun bind(context: Context?) {
        // A null context leaves markerFile unchanged.
        val filesDir = context?.filesDir ?: return
        markerFile = File(filesDir, MARKER_RELATIVE_PATH)
    }

    // Resolved lazily on the first [resolve] call and cached from then on.
    private val archInPlay: Arch by lazy {
        // Evaluated once per process and cached. A marker created or deleted by a later sync takes
        // effect only in the next process. If bind has not run before the first resolve,
        // markerFile is null and the result stays LEGACY for the whole process.
        if (TrunkFlags.phoenixArch && markerFile?.exists() == true) Arch.PHOENIX else Arch.LEGACY
    }

    @JvmStatic
    fun resolve(): Arch = archInPlay

    /** Resolves without the [archInPlay] cache. */
    @JvmStatic
    internal fun internalResolve(): Arch {
        // Same test as archInPlay but re-run on every call, so it sees marker changes made by a
        // sync in this process.
        return if (TrunkFlags.phoenixArch && markerFile?.exists() == true) Arch.PHOENIX else Arch.LEGACY
    }

    /** Builds a [DefaultResolutionSync] bound to this host app. */
    @JvmStatic
    fun createResolutionSync(context: Context, appToken: String): ResolutionSync =
        DefaultResolutionSync(
            baseUrl = BASE_URL,
            appToken = appToken,
            sdkVersion = "19.10.1",
            os = OS_NAME,
            markerFile = File(context.filesDir, MARKER_RELATIVE_PATH),
            coinFile = File(context.filesDir, COIN_RELATIVE_PATH),
        )

    /**
     * The single shared [ResolutionSync] instance, created on the first call, so the sync
     * interval gate applies consistently across all callers.
     */
    @JvmStatic
    fun resolutionSync(context: Context, appToken: String): ResolutionSync {
        resolutionSyncInstance?.let { return it }
        // The second check under the lock stops two racing first callers from building two
        // instances. The context and appToken of later calls are ignored.
        synchronized(this) {
            resolutionSyncInstance?.let { return it }
            val instance = createResolutionSync(context, appToken)
            resolutionSyncInstance = instance
            return instance
        }
    }

    /** Test-only: drops the cached [resolutionSync] instance so a later [resolutionSync] call
     * rebuilds it. */
    @JvmStatic
    @VisibleForTesting
    internal fun resetResolutionSyncForTest() {
        // The next instance starts with no last-sync time, so its interval gate starts over.
        resolutionSyncInstance = null
    }
}
