/*
 * Draws a dark gray speech bubble behind white text: a rounded rectangle with a triangular arrow
 * pointing right from the middle of its right edge. Each measure pass caps the width at 70% of the
 * screen width, then rebuilds the rectangle and arrow path from the measured size. The rectangle,
 * arrow points and path are shared state, set in onMeasure and read in onDraw, so drawing relies
 * on a measure pass having run first.
 */
package ai.belmetor.library.internal.view;

import ai.belmetor.library.util.DrawingUtility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class BubbleTextView extends AppCompatTextView {

    private final static float ARROW_LENGTH_DP = 7;
    private RectF rectF;
    private Paint paint;
    private float cornerRadius;
    private float arrowLengthPx;
    private Path arrowPath;
    private PointF arrowSidePoint;
    private PointF arrowTopPoint;
    private PointF arrowBottomPoint;
    /**
     * -1 never matches a real screen width, so the first measure always sets the max width.
     */
    private int lastScreenWidth = -1;

    public BubbleTextView(Context context) {
        super(context);
        init();
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTextColor(Color.WHITE);

        rectF = new RectF();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);

        arrowLengthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ARROW_LENGTH_DP, getContext().getResources().getDisplayMetrics());
        cornerRadius = arrowLengthPx / 2;
        int padding = (int) arrowLengthPx;
        // The right padding adds one extra arrow length so the text stays inside the rectangle and
        // clear of the arrow; with a 14 px arrow the padding is left 21, top 14, right 35, bottom
        // 14.
        setPadding((int) (arrowLengthPx * 1.5), padding, (int) (arrowLengthPx * 1.5 + arrowLengthPx), padding);

        arrowSidePoint = new PointF();
        arrowTopPoint = new PointF();
        arrowBottomPoint = new PointF();
        arrowPath = new Path();
    }

    private void updateMaxWidth() {
        final int currentScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        // The max width is reset only when the screen width changes, for example from 1080 to 756
        // px.
        if (currentScreenWidth != lastScreenWidth) {
            setMaxWidth((int) (currentScreenWidth * 0.7f));
            lastScreenWidth = currentScreenWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateMaxWidth();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int _height = getMeasuredHeight();
        int _width = getMeasuredWidth();

        setMeasuredDimension(_width, _height);

        rectF.right = _width;
        // The rectangle's left and top stay at 0 from construction, so it spans the view minus one
        // arrow length on the right.
        rectF.right = rectF.right - arrowLengthPx;
        rectF.bottom = _height;

        arrowSidePoint.x = _width;
        arrowSidePoint.y = rectF.centerY();

        // Dividing by cos 45° (about 0.707) stretches the arrow's sides; a 14 px arrow gets sides
        // of about 19.8 px, set at angles 225 and 135 around the tip.
        float arrowCorners = (float) (arrowLengthPx / Math.cos(Math.toRadians(45.0)));
        DrawingUtility.pointOnCircle(arrowCorners, 225, arrowSidePoint, arrowTopPoint);
        DrawingUtility.pointOnCircle(arrowCorners, 135, arrowSidePoint, arrowBottomPoint);

        // Drop the arrow from any previous measure pass before building the new one
        arrowPath.reset();
        arrowPath.moveTo(arrowTopPoint.x, arrowTopPoint.y);
        arrowPath.lineTo(arrowSidePoint.x, arrowSidePoint.y);
        arrowPath.lineTo(arrowBottomPoint.x, arrowBottomPoint.y);
        arrowPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        canvas.drawPath(arrowPath, paint);

        // The bubble is painted before the text so the text draws on top.
        super.onDraw(canvas);
    }
}
