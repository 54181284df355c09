/*
 * Closeable storage contract. A payload is appended by a callback that writes to an OutputStream,
 * together with a storage entry, and the append returns a long. Stored bodies can be copied to a
 * stream, and entries can be visited with two strings and a file.
 */
package ai.belmetor.core.storage;

import java.io.Closeable;
import java.io.File;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public interface StorageBackend extends Closeable {
    long append(Function1<? super OutputStream, Unit> payload, StorageEntry cargo);

    void writeBodiesTo(OutputStream sink);

    boolean purge();

    boolean isHealthy();

    int getBatchCount();

    int getCargoCount();

    long getUsedBytes();

    int getTrackedBatches();

    void forEachCargo(Function3<? super String, ? super String, ? super File, Unit> consume);
}
