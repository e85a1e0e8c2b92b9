/*
 * Draws two horizontal rows of grey dots over its children, at the top edges of the second and
 * third children of its first child. Dot radius is 2dp and the rows are inset 4dp at each side.
 * Positions and width are captured once, on the first draw where they are non-zero, and reused
 * afterwards.
 */
package com.melvovio.skypriority.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelrilor.skypriority.R;

public class SeperatorFrameLayout extends FrameLayout {

    public SeperatorFrameLayout(Context context) {
        super(context);
        init();
    }

    public SeperatorFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeperatorFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private Paint paint;
    private int radius;
    private int padding;
    private ViewGroup firstchild;

    private int line1y, line2y;

    private int width;

    public void init() {
        // Clears the will-not-draw flag that FrameLayout sets by default, so drawing for this view
        // is not skipped.
        setWillNotDraw(false);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getContext().getResources().getColor(R.color.grey));

        radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources().getDisplayMetrics());
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if(firstchild == null && getChildCount() > 0) {
            firstchild = (ViewGroup) getChildAt(0);
        }

        // The dotted lines are drawn at the tops of the first child's second and third children
        if(firstchild != null && (line1y == 0 || line2y == 0) && firstchild != null) {
            if(firstchild.getChildCount() > 2) {
                line1y = firstchild.getChildAt(1).getTop();
                line2y = firstchild.getChildAt(2).getTop();
            }
        }

        if(width == 0) {
            width = getMeasuredWidth();
        }

        if(width == 0 || line1y == 0 || line2y == 0) return;

        // Dots come out roughly two diameters apart. At 400px wide and density 1, padding 4 and
        // radius 2 give (392/4+1)/2 = 49, so 50 dots are drawn at x = 4 + 392*i/49, about 8px
        // apart.
        int count = (((width-padding*2)/(radius*2))+1)/2;

        for (double i = 0; i <= count; i++) {
            int cx = (int) (padding + (width-padding*2) * (i/count));
            canvas.drawCircle(cx, line1y, radius, paint);
            canvas.drawCircle(cx, line2y, radius, paint);
        }
    }
}
