/*
 * Deletes the file named by a uri's path, either on the calling thread or as a task posted to the
 * IO pool. Both paths share one delete helper, which yields false instead of failing when the uri
 * or its path is null. The synchronous path turns any exception into a logged false, while the
 * asynchronous path reports the outcome or the throwable to an optional callback.
 */
package ai.belmetor.library.internal.storage.operation;

import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.threading.PoolProvider;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.File;

public class DeleteUriDiskOperation implements DiskOperation<Boolean, Void> {

    private final Uri uri;

    public DeleteUriDiskOperation(Uri uri) {
        this.uri = uri;
    }

    private boolean delete() {
        // Short-circuiting keeps File from being built on a null path; false also covers a file
        // that did not exist or could not be removed.
        return uri != null && uri.getPath() != null && new File(uri.getPath()).delete();
    }

    @Override
    public synchronized Boolean execute(@Nullable Void unused) {
        try {
            return delete();
        } catch (Exception e) {
            BelmetorSDKLogger.e("BELMETOR-Core", "Error while deleting ANR state file", e);
        }
        return false;
    }

    @Override
    public void executeAsync(@Nullable Void unused, @Nullable DiskOperationCallback<Boolean> diskOperationCallback) {
        PoolProvider.postIOTask(new Runnable() {
            @Override
            public void run() {
                // Unlike execute, this task does not hold the object lock, and a call without a
                // callback still deletes but reports nothing.
                try {
                    boolean operationSuccess = delete();
                    if (diskOperationCallback != null) {
                        diskOperationCallback.onSuccess(operationSuccess);
                    }
                } catch (Throwable e) {
                    if (diskOperationCallback != null) {
                        diskOperationCallback.onFailure(e);
                    }
                }
            }
        });
    }
}
