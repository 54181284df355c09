/*
 * Maps one URL string to another string.
 */
package ai.belmetor.core.networking;

public interface UrlRewriter {
    String rewrite(String url);
}
