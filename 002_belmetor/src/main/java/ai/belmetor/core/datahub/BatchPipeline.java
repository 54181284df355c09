/*
 * Turns batch items into routing decisions, records the bytes written for each write decision, and
 * supports pausing and flushing.
 */
package ai.belmetor.core.datahub;

public interface BatchPipeline {
    RoutingDecision route(BatchItem batchItem);

    void recordWrite(RoutingDecision.Write write, long bytesWritten);

    void setPaused(boolean paused);

    void flush();
}
