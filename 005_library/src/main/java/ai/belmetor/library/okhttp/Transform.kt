package ai.belmetor.library.okhttp

import ai.belmetor.library.common.composition.Composite
import ai.belmetor.library.common.composition.nextChild
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.okhttp.v2.BelmetorOkHttpEventListener
import ai.belmetor.library.okhttp.v2.BelmetorOkHttpInterceptor
import ai.belmetor.library.okhttplogger.BelmetorOkhttpInterceptor
import ai.belmetor.library.transform.TransformationClass
import ai.belmetor.library.transform.TransformationMethod
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient

// Entry points used by bytecode transformation to inject Belmetor interceptors and event listeners
@TransformationClass
object Transform {
    @TransformationMethod
    @JvmStatic
    fun OkHttpClient.Builder.addBelmetorV2Interceptor() = injectInterceptor {
        BelmetorOkHttpInterceptor()
    }

    @TransformationMethod
    @JvmStatic
    fun OkHttpClient.Builder.addBelmetorLegacyInterceptor() = injectInterceptor {
        BelmetorOkhttpInterceptor()
    }

    // Adds the interceptor only if no interceptor of the same type is already registered
    private inline fun <reified T : Interceptor> OkHttpClient.Builder.injectInterceptor(
        interceptor: () -> T,
    ) {
        // Locks the builder so two concurrent calls cannot both pass the type check and add the
        // same interceptor twice.
        synchronized(this) {
            try {
                // The check matches by the exact reified type, so a V2 and a legacy interceptor
                // can both be registered on one builder.
                if (!interceptors().filterIsInstance<T>().any()) {
                    addInterceptor(interceptor())
                }
            } catch (e: Throwable) {
                // Failures are reported and logged but never rethrown, so building the client goes
                // on without the interceptor.
                val message = constructErrorMessage("Something went wrong while adding Belmetor interceptor", e)
                InstabugCore.reportError(e, message)
                BelmetorSDKLogger.e("BELMETOR-Core", message, e)
            }
        }
    }

    @TransformationMethod
    @JvmStatic
    fun EventListener.Factory?.wrapInBelmetorV2ListenerFactory(): EventListener.Factory {
        // if the factory is BelmetorOkHttpEventListener.Factory or already composite and contains BelmetorOkHttpEventListener.Factory, return it
        if (this is BelmetorOkHttpEventListener.Factory) return this
        if (this is Composite<*>) {
            // Walks the composite chain until nextChild returns null. If a Belmetor factory appears
            // anywhere in it, the chain is returned unchanged to avoid wrapping twice.
            var currentItem: Any? = this
            while (currentItem != null) {
                if (currentItem is BelmetorOkHttpEventListener.Factory) return this
                currentItem = currentItem.nextChild()
            }
        }
        // Wraps the receiver, which may be null.
        return BelmetorOkHttpEventListener.Factory(this)
    }
}
