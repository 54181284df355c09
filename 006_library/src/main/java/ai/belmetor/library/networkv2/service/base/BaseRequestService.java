/*
 * Base for request services, holding a NetworkManager, a RequestScheduler and one callbacks
 * object, all fixed at construction. Subclasses send through getNetworkManager and report through
 * getCallbacks; the scheduler has no getter here.
 */
package ai.belmetor.library.networkv2.service.base;

import ai.belmetor.library.networkv2.NetworkManager;
import ai.belmetor.library.networkv2.request.Request;

public abstract class BaseRequestService {

    private final NetworkManager networkManager;
    private final RequestScheduler scheduler;
    private final Request.Callbacks callbacks;

    protected BaseRequestService(NetworkManager networkManager,
                                 RequestScheduler scheduler,
                                 Request.Callbacks callbacks) {
        this.networkManager = networkManager;
        this.scheduler = scheduler;
        this.callbacks = callbacks;

    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public Request.Callbacks getCallbacks() {
        return callbacks;
    }
}
