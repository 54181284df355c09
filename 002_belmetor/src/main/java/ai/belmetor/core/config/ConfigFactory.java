/*
 * Contract that turns stored cache metadata into a fetch result.
 */
package ai.belmetor.core.config;

public interface ConfigFactory {
    FetchResult create(ConfigCacheMeta data);
}
