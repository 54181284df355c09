/*
 * Destination that writes an item at an index and returns a long, reports whether it is full, and
 * purges to a set of partition keys.
 */
package ai.belmetor.core.datahub;

import java.util.Set;

public interface BatchSink {
    long write(BatchItem item, int index);

    boolean isFull();

    void setListener(SegmentListener segmentListener);

    Set<PartitionKey> purge();
}
