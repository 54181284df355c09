/*
 * Abstract entry described by a name, a path and a serializer function.
 */
package ai.belmetor.core.storage;

import kotlin.jvm.functions.Function1;

public abstract class StorageEntry {
    public abstract String getName();

    public abstract String getPath();

    public abstract Function1 getSerializer();
}
