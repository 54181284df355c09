package ai.belmetor.library.internal.storage.operation;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * A flexible interface to unify both synchronous and asynchronous disk operations.
 * It allows executing disk operations taking as input value of type {@code N}
 * and returning values of type {@code T}
 */
public interface DiskOperation<T, N> {
    /**
     * Runs on the calling thread and may throw IOException.
     */
    T execute(N inputValue) throws IOException;

    /**
     * Reports through the callback, which may be null.
     */
    void executeAsync(N inputValue, @Nullable DiskOperationCallback<T> callback);
}
