package ai.belmetor.core.storage;

import java.io.Closeable;
import java.io.OutputStream;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public interface StorageBackend extends Closeable {
    long transferTo(Function1 block, StorageEntry storageEntry);

    void readTo(OutputStream outputStream);

    boolean isOpen();

    int getFreeSpace();

    void forEach(Function3 action);

    long getUsedSpace();

    int getCount();

    int getMaxCount();

    boolean isFull();
}
