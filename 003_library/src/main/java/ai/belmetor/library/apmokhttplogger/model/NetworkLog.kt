package ai.belmetor.library.apmokhttplogger.model

/** A network log the APM OkHttp interceptor times with the monotonic clock. */
interface NetworkLog {
    var startNanoTime: Long
    var endNanoTime: Long
}
