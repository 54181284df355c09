/*
 * Recolors view backgrounds, tints image views and wraps a drawable so that it draws rotated. Each
 * method is static and independent, and keeps no state between calls.
 */
package ai.belmetor.library.util;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class DrawableUtils {

    /**
     * Only shape, gradient and plain color backgrounds are recolored; a null background or any
     * other type fails every instanceof check and is left unchanged.
     */
    public static void setColor(View v, int color) {
        Drawable background = v.getBackground();
        if (background instanceof ShapeDrawable) {
            // cast to 'ShapeDrawable'
            ShapeDrawable shapeDrawable = (ShapeDrawable) background;
            shapeDrawable.getPaint().setColor(color);
        } else if (background instanceof GradientDrawable) {
            // cast to 'GradientDrawable'
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setColor(color);
        } else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            colorDrawable.setColor(color);
        }

    }

    public static void setDrawableTintColor(@Nullable ImageView imageView, int color) {
        if (imageView != null) {
            // SRC_ATOP paints the color only where the image is opaque, so transparent areas stay
            // transparent.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * The pivot is the centre of d's bounds, read on every draw, so later bound changes move it.
     */
    public static Drawable getRotateDrawable(final Drawable d, final float angle) {
        final Drawable[] arD = {d};
        return new LayerDrawable(arD) {
            @Override
            public void draw(Canvas canvas) {
                // Restoring afterwards keeps the rotation from leaking into whatever the canvas
                // draws next.
                canvas.save();
                canvas.rotate(angle, d.getBounds().width() / 2f, d.getBounds().height() / 2f);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }
}
