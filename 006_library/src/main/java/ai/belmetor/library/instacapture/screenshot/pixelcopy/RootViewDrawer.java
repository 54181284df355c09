package ai.belmetor.library.instacapture.screenshot.pixelcopy;

import ai.belmetor.library.instacapture.screenshot.FieldHelper;
import ai.belmetor.library.instacapture.screenshot.RootViewInfo;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.library.util.threading.PoolProvider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * This will draw the views marked as overlay views inside root views stack on the given screenshot
 * bitmap
 */
public abstract class RootViewDrawer {

    /**
     * Draws onto the given bitmap in place. A null activity or no root views leaves it unchanged,
     * and any exception is logged rather than thrown.
     */
    public static void drawRootViews(Activity activity, Bitmap screenshotBitmap) {
        if (activity != null) {
            List<RootViewInfo> rootViewsInfo = FieldHelper.getRootViews(activity, null);
            if (rootViewsInfo != null && !rootViewsInfo.isEmpty()) {
                try {
                    Canvas bgCanvas = new Canvas(screenshotBitmap);
                    // walk the root views bottom-up, so each window is painted over those beneath it
                    for (int i = 0; i < rootViewsInfo.size(); i++) {
                        RootViewInfo rootViewInfo = rootViewsInfo.get(i);
                        // Only root views flagged as overlays (the windows above the activity's own,
                        // which PixelCopy already holds) are painted.
                        if (rootViewInfo.isOverlayViews()) {
                            // The dim is painted before the view, so it darkens what lies beneath
                            // the overlay and not the overlay itself.
                            applyDimAmount(bgCanvas, rootViewInfo);
                            drawViewOnMainThread(bgCanvas, rootViewInfo);
                        }
                    }
                } catch (Exception e) {
                    BelmetorSDKLogger.e("BELMETOR-Core", "Something went wrong while getting root views", e);
                }
            }
        }
    }

    /**
     * Paints a black layer whose alpha follows the window's dimAmount. For example, 0.6 gives
     * alpha 153 (0.6 * 255). Nothing is painted unless the window sets FLAG_DIM_BEHIND.
     */
    public static void applyDimAmount(Canvas bgCanvas, RootViewInfo rootViewInfo) {
        float dimAmount = rootViewInfo.getLayoutParams().dimAmount;
        if ((rootViewInfo.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
            bgCanvas.drawColor(Color.argb((int) (dimAmount * 255), 0, 0, 0));
        }
    }

    /**
     * Blocks the calling thread until the main thread has drawn the view onto the canvas.
     */
    private static void drawViewOnMainThread(final Canvas bgCanvas, final RootViewInfo viewInfo) throws Exception {
        // A view with zero width or height has nothing to draw, and the canvas is left untouched.
        if (viewInfo.getView().getWidth() == 0 || viewInfo.getView().getHeight() == 0)
            return;
        // The translate moves the view to its window position. The matching restore undoes it so
        // the next root view starts from the original origin.
        bgCanvas.save();
        bgCanvas.translate(viewInfo.getRect().left, viewInfo.getRect().top);
        PoolProvider.submitMainThreadTask(
                        (Callable<Void>)
                                () -> {
                                    viewInfo.getView().draw(bgCanvas);
                                    return null;
                                })
                .get();
        bgCanvas.restore();
    }
}
