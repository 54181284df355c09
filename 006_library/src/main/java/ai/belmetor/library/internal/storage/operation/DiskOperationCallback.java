package ai.belmetor.library.internal.storage.operation;

/**
 * Receives the result of an asynchronous disk operation.
 */
public interface DiskOperationCallback<T> {
    /**
     * A negative result such as a false delete still arrives here.
     */
    void onSuccess(T value);
    /**
     * Called only when the operation throws.
     */
    void onFailure(Throwable e);
}
