/*
 * Empty marker type returned as the metadata of a batch item.
 */
package ai.belmetor.core.datahub;

public interface BatchEntry {
}
