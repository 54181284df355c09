/*
 * Validated value object that pairs a tombstone capacity with a count of retained batches.
 * Construction throws IllegalArgumentException unless both values are positive and their integer
 * quotient is at least 1, so every instance that exists satisfies these rules. Equality and
 * hashing use both fields.
 */
package ai.belmetor.core.datahub;

/**
 * Splits a tombstone capacity across a number of retained batches; each batch gets a budget of
 * {@code capacity / retainedBatches} entries. Both values must be &gt; 0 and the per-batch budget must not be 0.
 */
public final class TombstonePartitionPolicy {
    private final int capacity;
    private final int retainedBatches;

    public TombstonePartitionPolicy(int capacity, int retainedBatches) {
        // Fields are assigned before the checks run, but a failing check throws out of the
        // constructor, so no caller ever receives an invalid instance.
        this.capacity = capacity;
        this.retainedBatches = retainedBatches;

        if (capacity <= 0) {
            String message = "TombstonePartitionPolicy.capacity must be > 0; got " + capacity;
            throw new IllegalArgumentException(message.toString());
        }
        if (retainedBatches <= 0) {
            String message = "TombstonePartitionPolicy.retainedBatches must be > 0; got " + retainedBatches;
            throw new IllegalArgumentException(message.toString());
        }
        // Integer division truncates. Capacity 5 with retainedBatches 10 gives 0 and is rejected,
        // while capacity 10 with retainedBatches 3 gives 3 and passes.
        if (capacity / retainedBatches <= 0) {
            String message = "TombstonePartitionPolicy: capacity (" + capacity + ") too small for retainedBatches (" + retainedBatches + ") \u2014 per-batch entry budget (capacity / retainedBatches) would be 0";
            throw new IllegalArgumentException(message.toString());
        }
    }

    public final int getCapacity() {
        return this.capacity;
    }

    public final int getRetainedBatches() {
        return this.retainedBatches;
    }

    public String toString() {
        return "TombstonePartitionPolicy(capacity=" + this.capacity + ", retainedBatches=" + this.retainedBatches + ')';
    }

    public int hashCode() {
        // Integer.hashCode returns the value itself, so (1, 2) hashes to 33 and (2, 1) hashes to
        // 63.
        return (Integer.hashCode(this.capacity) * 31) + Integer.hashCode(this.retainedBatches);
    }

    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof TombstonePartitionPolicy))
            return false;
        TombstonePartitionPolicy policy = (TombstonePartitionPolicy) object;
        return this.capacity == policy.capacity && this.retainedBatches == policy.retainedBatches;
    }
}
