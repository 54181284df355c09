/*
 * Downloads an asset from its URL into the file carried by the AssetEntity. buildDownloadRequest
 * turns the entity into a GET request that targets that file, and downloadFile sends it through
 * NetworkManager's same-thread path and reports back to the caller. On success the caller gets the
 * same entity back, not the response.
 */
package ai.belmetor.library.networkv2.service;

import ai.belmetor.library.model.AssetEntity;
import ai.belmetor.library.networkv2.NetworkManager;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.util.BelmetorSDKLogger;

import java.io.File;

public class AssetDownloadService {

    private static AssetDownloadService instance;

    public static AssetDownloadService getInstance() {
        if (instance == null) {
            instance = new AssetDownloadService();
        }
        return instance;
    }

    private final NetworkManager networkManager = new NetworkManager();

    private AssetDownloadService() {
    }

    public void downloadFile(final AssetEntity assetEntity, final Request.Callbacks downloadFileCallbacks) {

        // A null entity or null callbacks returns at once, with no request and no callback.
        if (assetEntity == null) return;
        if (downloadFileCallbacks == null) return;

        BelmetorSDKLogger.d("BELMETOR-Core", "Downloading file request");
        Request request = buildDownloadRequest(assetEntity);

        networkManager.doRequestOnSameThread(3, request, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse requestResponse) {
                // A null response is dropped without notifying the caller.
                if (requestResponse == null) return;

                BelmetorSDKLogger.d("BELMETOR-Core", "downloadFile request onNext, Response code: " + requestResponse.getResponseCode());
                BelmetorSDKLogger.v("BELMETOR-Core", "Response body: " + requestResponse.getResponseBody());
                // The caller gets the original entity rather than the response, so it finds the
                // downloaded data through the entity's file.
                downloadFileCallbacks.onSucceeded(assetEntity);
            }

            @Override
            public void onFailed(Throwable error) {
                BelmetorSDKLogger.e("BELMETOR-Core", "downloadFile request got error: " + error.getMessage());
                downloadFileCallbacks.onFailed(error);
            }
        });
    }

    Request buildDownloadRequest(AssetEntity assetEntity) {
        final String url = assetEntity.getUrl();
        final File file = assetEntity.getFile();

        // The request uses an absolute URL instead of an SDK endpoint, and hasUuid(false) with
        // disableDefaultParameters(true) keeps the SDK's UUID and default parameters off it.
        return new Request.Builder()
                .url(url)
                .method("GET")
                .fileToDownload(file)
                .hasUuid(false)
                .disableDefaultParameters(true)
                .build();
    }
}
