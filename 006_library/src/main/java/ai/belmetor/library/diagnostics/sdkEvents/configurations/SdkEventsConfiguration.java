/*
 * Exposes whether SDK event collection is on and which events are allowed.
 */
package ai.belmetor.library.diagnostics.sdkEvents.configurations;

import java.util.Set;

public interface SdkEventsConfiguration {
    Set getAllowedEvents();

    boolean isEnabled();
}
