/*
 * Named writer that takes a segment listener and has a commit step.
 */
package ai.belmetor.core.datahub;

public interface BatchWriter {
    String getName();

    void setListener(SegmentListener segmentListener);

    void commit();
}
