package ai.belmetor.core.datahub;

public interface BatchPipeline {
    RoutingDecision route(BatchItem batchItem);

    void record(RoutingDecision.Write write, long offset);

    void setPaused(boolean paused);

    void flush();
}
