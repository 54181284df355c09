/*
 * Session surface that also exposes a GhostState through getSerializer.
 */
package ai.belmetor.core.session;

public interface SessionComponent extends SessionSurface {
    GhostState getSerializer();
}
