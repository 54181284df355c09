package ai.belmetor.core.networking;

public final class InterruptedNetworkException extends NetworkException {
    public InterruptedNetworkException(Throwable cause) {
        // The message is always "interrupted", and the underlying cause is kept for diagnosis.
        super("interrupted", cause, null);
    }
}
