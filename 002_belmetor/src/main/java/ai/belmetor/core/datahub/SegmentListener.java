/*
 * Callbacks for starting a segment at an id and offset, receiving payload byte ranges, ending the
 * segment, and reporting anomalies.
 */
package ai.belmetor.core.datahub;

public interface SegmentListener {
    void startSegment(SegmentId segmentId, long offset);

    void writePayload(byte[] bytes, int offset, int length);

    void endSegment();

    void reportAnomaly(Anomaly anomaly);
}
