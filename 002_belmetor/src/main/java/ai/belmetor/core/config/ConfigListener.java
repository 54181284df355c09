/*
 * Callback contract that receives a resolved configuration object.
 */
package ai.belmetor.core.config;

public interface ConfigListener {
    void onConfigResolved(ResolvedConfig resolvedConfig);
}
