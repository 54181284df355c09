/*
 * Uploads log files with one request per file and reports each file's outcome through the
 * callbacks given when the singleton was created. uploadLogs asks SyncLogRequestMapper for each
 * request and sends it through the inherited NetworkManager. Each file reports separately; no
 * callback marks the whole batch as done.
 */
package ai.belmetor.library.networkv2.service.synclogs;

import ai.belmetor.library.networkv2.NetworkManager;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.networkv2.service.base.BaseRequestService;
import ai.belmetor.library.networkv2.service.base.RequestScheduler;

import java.io.File;
import java.util.List;

public class SyncLogsService extends BaseRequestService {
    /**
     * Set once by the first getInstance call.
     */
    private static SyncLogsService instance;

    private SyncLogRequestMapper syncLogRequestMapper;

    private SyncLogsService(NetworkManager networkManager,
                            SyncLogRequestMapper syncLogRequestMapper,
                            Request.Callbacks callbacks,
                            RequestScheduler scheduler) {
        super(networkManager, scheduler, callbacks);
        this.syncLogRequestMapper = syncLogRequestMapper;
    }

    public synchronized static SyncLogsService getInstance(NetworkManager networkManager,
                                                           SyncLogRequestMapper syncLogRequestMapper,
                                                           Request.Callbacks callbacks,
                                                           RequestScheduler scheduler) {
        // Only the first call's arguments are used; later calls return the same instance and their
        // network manager, mapper, callbacks and scheduler are ignored.
        if (instance == null)
            instance = new SyncLogsService(networkManager,
                    syncLogRequestMapper,
                    callbacks,
                    scheduler
            );
        return instance;
    }

    public void uploadLogs(List<File> logFiles,
                           String uuid,
                           String email,
                           String appToken
    ) {
        // An empty list sends nothing and invokes no callback; three files send three separate
        // requests, each with its own callback.
        for (File file : logFiles) {
            Request request = syncLogRequestMapper.buildSyncLogsRequest(file, uuid, email, appToken);
            getNetworkManager().doRequest("CORE",
                    2,
                    request,
                    new Request.Callbacks<RequestResponse, Throwable>() {
                        @Override
                        public void onSucceeded(RequestResponse result) {
                            // Success reports the uploaded file's path, so the caller can tell
                            // which file finished; the response itself is not passed on.
                            if (request.getFileToUpload() != null) {
                                String filePath = request.getFileToUpload().getFilePath();
                                // A null callbacks object, allowed at construction, makes both
                                // outcomes silent.
                                if (getCallbacks() != null) {
                                    getCallbacks().onSucceeded(filePath);
                                }
                            }
                        }

                        @Override
                        public void onFailed(Throwable error) {
                            if (getCallbacks() != null) {
                                // A failure carries only the error, not the path of the file that
                                // failed.
                                getCallbacks().onFailed(error);
                            }
                        }
                    });
        }

    }
}
