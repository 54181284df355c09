/*
 * Typed lookup by key, where each getter takes a fallback of its own type.
 */
package ai.belmetor.core.config;

public interface ConfigReader {
    boolean getBoolean(String key, boolean fallback);

    int getInt(String key, int fallback);

    float getFloat(String key, float fallback);

    String getString(String key, String fallback);
}
