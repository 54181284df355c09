/*
 * Takes a screenshot of an activity's window with PixelCopy and hides chosen views while the copy
 * runs. capture builds a Single in stages. On an io thread it allocates an empty bitmap the size
 * of the root view's window bounds. On the main thread it sets the ignored views GONE and records
 * their earlier visibility. Back on io, PixelCopy.request fills the bitmap and its listener ends
 * the Single, painting overlay root views when dialog capture is enabled. The listener and the
 * request's error path post a main-thread task that restores the recorded visibilities.
 */
package ai.belmetor.library.instacapture.screenshot.pixelcopy;

import ai.belmetor.library.diagnostics.IBGDiagnostics;
import ai.belmetor.library.instacapture.exception.ScreenCapturingFailedException;
import ai.belmetor.library.instacapture.utility.MemoryUtils;
import ai.belmetor.library.instacapture.utility.ViewBoundsUtils;
import ai.belmetor.library.settings.SettingsManager;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.threading.PoolProvider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public abstract class PixelCopyCapture {

    // The main thread's scheduler, on the SDK's main thread handler.

    public static Observable<Bitmap> capture(Activity context, int[] ignoredViewsIds) {
        // The Single emits one bitmap or an error, so the returned Observable emits at most one
        // item.
        return createCaptureObservable(context, ignoredViewsIds).toObservable();
    }

    /**
     * Each stage must run on the thread its observeOn picks, since view visibility may only change
     * on the main thread.
     */
    private static Single<Bitmap> createCaptureObservable(Activity activity, int[] ignoredViewsIds) {
        Single<Bitmap> pixelCopyCapture = Single.<Bitmap>create(emitter -> {
            // A null rect means the activity has no window yet, so the capture fails before any
            // bitmap is allocated.
            Rect windowRect = ViewBoundsUtils.getRootViewBoundsInWindow(activity);
            if (windowRect == null) { // view is not attached to any window
                emitter.onError(new ScreenCapturingFailedException("Activity is not visual or Top level window decor has not been created yet."));
                return;
            }

            try {
                int viewWidth = windowRect.width();
                int viewHeight = windowRect.height();
                // ARGB_8888 takes 4 bytes per pixel, so a 1080x1920 window needs 8,294,400 bytes;
                // the long cast keeps large bounds from overflowing int.
                long activityPixelSize = (long) viewWidth * viewHeight * 4L;
                long availableMemory = MemoryUtils.getAvailableMemory(activity);

                Bitmap bgBitmap;

                // create new bitmap to be filled by PixelCopy
                if (activityPixelSize < availableMemory) {
                    bgBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                } else {
                    // When the estimate is not below available memory, RGB_565 is used instead, at
                    // 2 bytes per pixel and without alpha.
                    bgBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
                }
                emitter.onSuccess(bgBitmap);
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                // createBitmap throws IllegalArgumentException for a zero width or height, and
                // OutOfMemoryError when allocation fails; both end the Single with that error.
                BelmetorSDKLogger.e("BELMETOR-Core", "Something went wrong while capturing " + e.getMessage(), e);
                emitter.onError(e);
            }

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(bitmap -> {
                    try {
                        // If hiding fails, the bitmap still moves on with an empty map, so the
                        // capture goes ahead and there is nothing to restore.
                        HashMap<View, Integer> viewsMap = hideIgnoredViews(activity, ignoredViewsIds);
                        return new Pair<>(bitmap, viewsMap);
                    } catch (OutOfMemoryError | Exception e) {
                        IBGDiagnostics.reportNonFatal(e, e.getMessage() != null ? "Something went wrong while hide Ignored Views " : "");
                    }
                    return new Pair<>(bitmap, new HashMap<View, Integer>());
                }).observeOn(Schedulers.io())
                .flatMap(createPixelCopyMapper(activity));

        // Surface view capture is chained on the main thread only when the settings enable it;
        // otherwise the plain PixelCopy result is returned.
        if (SettingsManager.getInstance().shouldCaptureSurfaceView()) {
            return pixelCopyCapture
                    .observeOn(AndroidSchedulers.mainThread())// continue on the main thread
                    .flatMap(SurfaceViewCapture.captureWindow(activity, Schedulers.io()));
        } else {
            return pixelCopyCapture;
        }

    }

    private static Function<Pair<Bitmap, HashMap<View, Integer>>, SingleSource<Bitmap>> createPixelCopyMapper(Activity activity) {
        // This inner Single finishes only from the PixelCopy listener or the catch below, not when
        // request returns.
        return bitmapViewVisibilityMapPair -> Single.create(emitter -> {
            Bitmap screenshotBitmap = bitmapViewVisibilityMapPair.first;
            HashMap<View, Integer> hashMap = bitmapViewVisibilityMapPair.second;
            try {
                requestPixelCopy(activity.getWindow(), screenshotBitmap,
                        createPixelCopyListener(emitter, screenshotBitmap, activity, hashMap));
            } catch (OutOfMemoryError | Exception e) {
                // If request throws, the listener will not finish this Single, so this path frees
                // the bitmap and restores the views itself.
                screenshotBitmap.recycle();
                restoreIgnoredViews(hashMap);
                emitter.onError(e);
            }
        });
    }

    private static PixelCopy.OnPixelCopyFinishedListener createPixelCopyListener(SingleEmitter<Bitmap> emitter,
                                                                                 Bitmap screenshotBitmap,
                                                                                 Activity activity,
                                                                                 HashMap<View, Integer> hashMap) {
        return new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int resultCode) {
                if (resultCode == PixelCopy.SUCCESS) {
                    // Get root views and draw them on top of the screenshot
                    if (SettingsManager.getInstance().getShouldCaptureDialog()) {
                        // Overlay windows are painted onto the already filled bitmap, before the
                        // views are shown again.
                        drawRootViews(activity, resultCode, screenshotBitmap);
                    }
                    restoreIgnoredViews(hashMap);
                    emitter.onSuccess(screenshotBitmap);

                } else { // failed to capture
                    // The bitmap is recycled before the error so that no unfilled bitmap reaches
                    // the caller.
                    screenshotBitmap.recycle();
                    String msg = "Something went wrong while capturing screenshot using PixelCopy.request resultCode: " + resultCode;
                    BelmetorSDKLogger.w("BELMETOR-Core", msg);
                    emitter.onError(new Exception(msg));
                    restoreIgnoredViews(hashMap);
                }
            }
        };
    }

    /**
     * Maps each found view to its visibility before hiding it; ids with no view are skipped, and a
     * null activity or id array gives an empty map.
     */
    private static HashMap<View, Integer> hideIgnoredViews(Activity context, int[] viewsIds) {
        HashMap<View, Integer> integerHashMap = new HashMap<>();
        if (context != null && viewsIds != null) {
            for (int viewId : viewsIds) {
                View view = context.findViewById(viewId);
                if (view != null) {
                    integerHashMap.put(view, view.getVisibility());
                    view.setVisibility(View.GONE);
                }
            }
        }
        return integerHashMap;
    }

    private static void restoreIgnoredViews(final HashMap<View, Integer> ignoredViewsMap) {
        // Posted to the main thread because it can be called from the PixelCopy callback thread; a
        // null or empty map does nothing.
        PoolProvider.postMainThreadTask(() -> {
            // check if there are ignored views to restore
            if (ignoredViewsMap == null || ignoredViewsMap.size() == 0) {
                return;
            }

            for (Map.Entry<View, Integer> ignoredViews : ignoredViewsMap.entrySet()) {
                ignoredViews.getKey().setVisibility(ignoredViews.getValue());
            }
        });
    }

    private static void drawRootViews(Activity activity, int resultCode, Bitmap screenshotBitmap) {
        RootViewDrawer.drawRootViews(activity, screenshotBitmap);
    }

    private static void requestPixelCopy(Window window, Bitmap bgBitmap,
                                         PixelCopy.OnPixelCopyFinishedListener pixelCopyListener) {
        // The listener runs on the handler returned by PixelCopyHandler, not on the calling
        // thread.
        PixelCopy.request(window, bgBitmap, pixelCopyListener, PixelCopyHandler.getHandler());
    }

}
