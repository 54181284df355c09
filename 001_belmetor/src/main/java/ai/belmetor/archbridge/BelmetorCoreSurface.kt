package ai.belmetor.archbridge

import ai.belmetor.core.BelmetorCoreEntry
import ai.belmetor.core.runtime.OrchestratorSurface
import ai.belmetor.library.LegacyCoreSurface
import android.app.Application
import androidx.annotation.RestrictTo
import kotlin.jvm.JvmStatic

/**
 * The SDK lifecycle surface shared by the legacy and phoenix architectures.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface BelmetorCoreSurface {

    fun bootstrap(application: Application)

    fun build(application: Application, token: String, secret: String, config: BelmetorBuildConfig)

    fun enable()

    fun disable()

    fun control(): OrchestratorSurface

    companion object {
        /**
         * Lazy, so a process that resolves LEGACY never constructs the phoenix surface.
         */
        private val phoenixSurface: BelmetorCoreEntry by lazy { BelmetorCoreEntry() }

        /**
         * Returns the surface of the architecture [ArchResolver.resolve] picks;
         * the phoenix surface is created once, on first use.
         */
        @JvmStatic
        fun active(): BelmetorCoreSurface {
            // resolve() is cached, so every call in a process returns the same architecture's
            // surface.
            return when (ArchResolver.resolve()) {
                Arch.PHOENIX -> phoenixSurface
                Arch.LEGACY -> LegacyCoreSurface
            }
        }
    }
}
