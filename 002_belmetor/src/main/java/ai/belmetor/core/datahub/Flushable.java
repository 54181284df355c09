/*
 * Single-method contract for components that can be asked to flush.
 */
package ai.belmetor.core.datahub;

public interface Flushable {
    void flush();
}
