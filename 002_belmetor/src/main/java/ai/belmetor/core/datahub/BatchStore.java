/*
 * Looks up batch writers by index, with a separate check for whether an index exists.
 */
package ai.belmetor.core.datahub;

public interface BatchStore {
    boolean hasBatch(int batchIndex);

    BatchWriter getBatch(int batchIndex);
}
