/*
 * Sends five unary calls over an in-process channel through the gRPC interceptor, each with a
 * different server outcome. It checks one apm_network_log row per call, in insert order. For a
 * server answer the gRPC status lands in response_code; for a client-side failure it lands in
 * client_error_code, with error_message set.
 */
package ai.belmetor.library.apmgrpclogger

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.storage.cache.dbv2.IBGDbManager
import ai.belmetor.stubs.HostRunner
import ai.belmetor.testing.LegacyProcess
import ai.belmetor.testing.SECRET
import ai.belmetor.testing.TOKEN
import io.grpc.CallOptions
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.inprocess.InProcessChannelBuilder
import io.grpc.inprocess.InProcessServerBuilder
import io.grpc.stub.ClientCalls
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.InputStream
import java.util.concurrent.TimeUnit

@RunWith(HostRunner::class)
@Config(application = LegacyProcess::class)
class BelmetorAPMGrpcInterceptorTest {
    /**
     * A plain text marshaller, so body sizes are string byte counts: the request "me" is 2 bytes
     * and the reply "hi there" is 8.
     */
    private val text = object : MethodDescriptor.Marshaller<String> {
        override fun stream(value: String): InputStream = value.byteInputStream()
        override fun parse(stream: InputStream) = stream.readBytes().decodeToString()
    }

    private fun method(name: String) = MethodDescriptor.newBuilder(text, text).setType(MethodDescriptor.MethodType.UNARY)
        .setFullMethodName(MethodDescriptor.generateFullMethodName("demo.Echo", name)).build()

    private fun answer(name: String, reply: (StreamObserver<String>) -> Unit) =
        method(name) to ServerCalls.asyncUnaryCall<String, String> { _, out -> reply(out) }

    @Test
    fun eachCallIsOneApmLogWithItsStatusSplitIntoClientAndServerCodes() {
        Belmetor.build(RuntimeEnvironment.getApplication(), TOKEN, SECRET)
        // The only trailers sent in the test; they go with Busy's UNAVAILABLE.
        val trailers = Metadata().apply { put(Metadata.Key.of("retry", Metadata.ASCII_STRING_MARSHALLER), "later") }
        val calls = listOf(
            answer("Say") { it.onNext("hi there"); it.onCompleted() },
            answer("Refuse") { it.onError(Status.FAILED_PRECONDITION.asException()) },
            answer("Hang") {},
            answer("Busy") { it.onError(Status.UNAVAILABLE.asException(trailers)) },
            answer("Down") { it.onError(Status.UNAVAILABLE.asException()) },
        )
        // directExecutor on both ends runs the five calls one after another on the test thread.
        val server = InProcessServerBuilder.forName("echo").directExecutor()
            .addService(calls.fold(ServerServiceDefinition.builder("demo.Echo")) { b, (m, h) -> b.addMethod(m, h) }.build())
            .build().start()
        val channel = InProcessChannelBuilder.forName("echo").directExecutor().intercept(BelmetorAPMGrpcInterceptor()).build()
        try {
            // Hang never answers, so a 300 ms deadline ends it on the client side with
            // DEADLINE_EXCEEDED (status 4). runCatching swallows the StatusRuntimeException that
            // each failed call throws.
            calls.forEach { (m, _) ->
                val options = if (m.bareMethodName == "Hang") CallOptions.DEFAULT.withDeadlineAfter(300, TimeUnit.MILLISECONDS) else CallOptions.DEFAULT
                runCatching { ClientCalls.blockingUnaryCall(channel, m, options, "me") }
            }
        } finally {
            channel.shutdownNow()
            server.shutdownNow()
        }

        val columns = arrayOf("url", "grpc_method_name", "response_code", "client_error_code", "error_message",
            "server_side_error_message", "request_body_size", "response_body_size", "response_content_type")
        val rows = IBGDbManager.getInstance().query("apm_network_log", columns, null, null, null, null, "id", null)!!
            .use { c -> generateSequence { if (c.moveToNext()) columns.indices.map { c.getString(it) } else null }.toList() }
        // The logged url is built from the channel authority and the service name. The method name
        // is kept separately, in grpc_method_name.
        val url = "grpc://${channel.authority()}/demo.Echo"
        // -1 is the unset default of both codes. Refuse and Busy count as server answers, with the
        // status code in response_code and a content type present; Hang and Down count as client
        // failures. Busy and Down differ only in the trailers sent with UNAVAILABLE (14). Every
        // response size except Say's is 0, since no message came back.
        assertEquals(
            listOf(
                listOf(url, "Say", "0", "-1", null, null, "2", "8", "application/grpc"),
                listOf(url, "Refuse", "9", "-1", null, "FAILED_PRECONDITION", "2", "0", "application/grpc"),
                listOf(url, "Hang", "-1", "4", "DEADLINE_EXCEEDED", null, "2", "0", null),
                listOf(url, "Busy", "14", "-1", null, "UNAVAILABLE", "2", "0", "application/grpc"),
                listOf(url, "Down", "-1", "14", "UNAVAILABLE", null, "2", "0", null),
            ),
            rows,
        )
    }
}
