/*
 * Configuration reader that also accepts writes of any value by key.
 */
package ai.belmetor.core.config;

public interface MutableConfig extends ConfigReader {
    void put(String key, Object value);
}
