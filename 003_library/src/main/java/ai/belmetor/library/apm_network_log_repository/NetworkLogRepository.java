/*
 * Declares a store of network logs keyed by OkHttp Call. A log is created when a call starts, can
 * be looked up for the same call, and is finished with an optional exception. The store can also
 * supply extra trace headers for a request.
 */
package ai.belmetor.library.apm_network_log_repository;

import ai.belmetor.library.apmokhttplogger.model.NetworkLog;

import java.util.List;

import kotlin.Pair;

import okhttp3.Call;

public interface NetworkLogRepository {
    NetworkLog createNetworkLog(Call call);

    void finishNetworkLog(Call call, Exception ex);

    NetworkLog getNetworkLog(Call call);

    List<Pair<String, String>> getExternalTraceHeaders(Call call, String headerValue);

    abstract class DefaultImpls {
        // Bridge for the default argument of finishNetworkLog: bit 2 of the mask leaves the exception unset
        public static void finishNetworkLog(NetworkLogRepository repository, Call call, Exception ex, int mask, Object handler) {
            // With no handler, bit 2 of the mask makes the exception null; any non-null handler
            // throws instead.
            if (handler == null) {
                if ((mask & 2) != 0) {
                    ex = null;
                }
                repository.finishNetworkLog(call, ex);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: end");
        }
    }
}
