/*
 * Declares callbacks for one OkHttp Call's lifecycle. Call start and call end take only the call.
 * Every other callback also receives an EventTimeMetricCapture timestamp for that moment. These
 * cover start and end pairs for DNS, connect, secure connect, request headers and body, and
 * response headers and body, plus connection acquired and released.
 */
package ai.belmetor.library.apm_okhttp_event_listener;

import ai.belmetor.apm.model.EventTimeMetricCapture;

import okhttp3.Call;

public interface OkHttpEventTimingListener {
    void onCallStart(Call call);

    void onDnsStart(Call call, EventTimeMetricCapture timeStamp);

    void onDnsEnd(Call call, EventTimeMetricCapture timeStamp);

    void onConnectStart(Call call, EventTimeMetricCapture timeStamp);

    void onConnectEnd(Call call, EventTimeMetricCapture timeStamp);

    void onSecureConnectStart(Call call, EventTimeMetricCapture timeStamp);

    void onSecureConnectEnd(Call call, EventTimeMetricCapture timeStamp);

    void onRequestHeadersStart(Call call, EventTimeMetricCapture timeStamp);

    void onRequestHeadersEnd(Call call, EventTimeMetricCapture timeStamp);

    void onRequestBodyStart(Call call, EventTimeMetricCapture timeStamp);

    void onRequestBodyEnd(Call call, EventTimeMetricCapture timeStamp);

    void onResponseHeadersStart(Call call, EventTimeMetricCapture timeStamp);

    void onResponseHeadersEnd(Call call, EventTimeMetricCapture timeStamp);

    void onResponseBodyStart(Call call, EventTimeMetricCapture timeStamp);

    void onResponseBodyEnd(Call call, EventTimeMetricCapture timeStamp);

    void onCallEnd(Call call);

    void onConnectionAcquired(Call call, EventTimeMetricCapture timeStamp);

    void onConnectionReleased(Call call, EventTimeMetricCapture timeStamp);
}
