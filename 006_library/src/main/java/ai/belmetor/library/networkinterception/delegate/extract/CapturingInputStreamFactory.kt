package ai.belmetor.library.networkinterception.delegate.extract

import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import ai.belmetor.library.networkinterception.delegate.Utf8CodePointEvaluator
import java.io.InputStream

internal class CapturingInputStreamFactory(
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
    private val plainTextSampleSize: Int,
    private val utf8CodePointEvaluator: () -> Utf8CodePointEvaluator
) : ParameterizedFactory<InputStreamWithCallback, InputStream> {
    /**
     * Each stream gets its own BodyCaptureStream and UTF-8 evaluator. The size limit is read from
     * configuration at creation, so later changes do not affect open streams.
     */
    override fun create(type: InputStreamWithCallback): InputStream {
        return CapturingInputStream(
            type.delegateStream,
            BodyCaptureStream(
                sampleSizeBytes = plainTextSampleSize,
                maxAllowedSizeBytes = configurations.v2MaxAllowedBodySizeBytes,
                utf8CodePointEvaluator = utf8CodePointEvaluator()
            ),
            onBodyReady = type.onBodyReady
        )
    }
}
