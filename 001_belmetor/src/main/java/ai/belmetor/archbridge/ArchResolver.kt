package ai.belmetor.archbridge

import ai.belmetor.library.internal.trunkmanagement.TrunkFlags
import android.content.Context
import androidx.annotation.VisibleForTesting
import java.io.File
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile

/**
 * The SDK-artifact architecture selector.
 *
 * Resolves [Arch.PHOENIX] only when the phoenix trunk flag is on and the
 * `belmetor-arch/phoenix.arch` marker file exists under the files directory
 * passed to [bind]; anything else resolves [Arch.LEGACY]. [resolve]
 * computes the value once and returns the cached result afterwards.
 */
object ArchResolver {

    private const val MARKER_RELATIVE_PATH = "belmetor-arch/phoenix.arch"

    private const val COIN_RELATIVE_PATH = "belmetor-arch/phoenix.rollout"

    private const val BASE_URL = "https://api.sdk-vendor.example"

    private const val OS_NAME = "android"

    const val SYNC_ORDER_KEY = "belmetor-arch-sync"

    @Volatile private var markerFile: File? = null

    @Volatile private var resolutionSyncInstance: a? = null

    /**
     * Computed on the first resolve() and cached, so a bind() after that call no longer changes
     * the result.
     */
    private val archInPlay: Arch by lazy { internalResolve() }

    /** Points the resolver at the marker file under the context's files directory; a null context is ignored. */
    @JvmStatic
    fun bind(context: Context?) {
        val filesDir = context?.filesDir ?: return
        markerFile = File(filesDir, MARKER_RELATIVE_PATH)
    }

    @JvmStatic
    fun resolve(): Arch = archInPlay

    @JvmStatic
    internal fun internalResolve(): Arch {
        // With no bind() yet, markerFile is null and this resolves LEGACY.
        if (TrunkFlags.phoenixArch && markerFile?.exists() == true) {
            return Arch.PHOENIX
        }
        return Arch.LEGACY
    }

    /**
     * Builds a fresh instance each call, with paths taken from this context rather than from
     * bind().
     */
    @JvmStatic
    fun createResolutionSync(context: Context, appToken: String): a =
        b(
            BASE_URL,
            appToken,
            "19.12.1",
            OS_NAME,
            File(context.filesDir, MARKER_RELATIVE_PATH),
            File(context.filesDir, COIN_RELATIVE_PATH),
        )

    /** Double-checked lazy singleton. */
    @JvmStatic
    fun resolutionSync(context: Context, appToken: String): a =
        resolutionSyncInstance
            ?: synchronized(this) {
                // Checked again under the lock so that concurrent first callers build only one
                // instance. Once it exists, later context and token arguments are ignored.
                resolutionSyncInstance
                    ?: createResolutionSync(context, appToken).also { resolutionSyncInstance = it }
            }

    @JvmStatic
    @VisibleForTesting
    internal fun resetResolutionSyncForTest() {
        resolutionSyncInstance = null
    }
}
