/*
 * Lets a session controller report whether it is active and receive session JSON.
 */
package ai.belmetor.library.sessioncontroller;

import org.json.JSONObject;

public interface SessionControllerDelegate {
    boolean isSessionControllerActive();

    void onSessionDataReceived(JSONObject session);
}
