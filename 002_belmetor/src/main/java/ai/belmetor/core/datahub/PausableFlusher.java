/*
 * Flush contract that can also be paused or resumed through a boolean flag.
 */
package ai.belmetor.core.datahub;

public interface PausableFlusher {
    void setPaused(boolean paused);

    void flush();
}
