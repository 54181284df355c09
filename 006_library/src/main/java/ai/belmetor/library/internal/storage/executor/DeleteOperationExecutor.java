/*
 * Adapts a delete-style disk operation that takes no input to a simpler call surface. Both methods
 * forward to the wrapped operation with a null input, either returning its result synchronously or
 * handing it to the caller's callback.
 */
package ai.belmetor.library.internal.storage.executor;

import ai.belmetor.library.internal.storage.operation.DiskOperation;
import ai.belmetor.library.internal.storage.operation.DiskOperationCallback;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

public class DeleteOperationExecutor {

    private final DiskOperation<Boolean, Void> operation;

    public DeleteOperationExecutor(@NonNull DiskOperation<Boolean, Void> operation) {
        this.operation = operation;
    }

    @SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
    public boolean execute() throws IOException {
        // Void has no instances, so null is the only input the wrapped operation can receive here.
        return operation.execute(null);
    }

    @SuppressLint("ERADICATE_PARAMETER_NOT_NULLABLE")
    public void executeAsync(@Nullable DiskOperationCallback<Boolean> callback) {
        operation.executeAsync(null, callback);
    }
}
