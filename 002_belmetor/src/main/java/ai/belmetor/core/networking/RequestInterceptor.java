package ai.belmetor.core.networking;

public interface RequestInterceptor {
    Request intercept(Request request);
}
