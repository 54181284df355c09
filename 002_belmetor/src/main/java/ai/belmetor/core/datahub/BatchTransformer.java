/*
 * Single-method contract that maps one batch item to another batch item.
 */
package ai.belmetor.core.datahub;

public interface BatchTransformer {
    BatchItem transform(BatchItem batchItem);
}
