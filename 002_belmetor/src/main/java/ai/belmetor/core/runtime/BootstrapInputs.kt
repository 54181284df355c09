package ai.belmetor.core.runtime

import ai.belmetor.archbridge.BelmetorBuildConfig
import ai.belmetor.core.config.ConfigListener
import android.app.Application

/**
 * Inputs that [BootStep.run] consumes.
 */
internal class BootstrapInputs(
    val kernel: RuntimeContext,
    val application: Application,
    val token: String,
    val secret: String,
    private val config: BelmetorBuildConfig,
    val operationsCoordinator: RuntimeComponent,
    val configChangeSink: ConfigListener,
)
