/*
 * Function object that reads the sessions configuration from SessionDependencies; invoke delegates
 * to create, so lazy can defer the lookup until first access.
 */
package ai.belmetor.library.sessionV3.sync

import ai.belmetor.library.sessionV3.configurations.SessionCrashesConfigurations
import ai.belmetor.library.sessionV3.di.SessionDependencies

internal object ConfigurationsProvider : () -> SessionCrashesConfigurations {
    override fun invoke(): SessionCrashesConfigurations {
        return create()
    }

    fun create() = SessionDependencies.configurations
}
