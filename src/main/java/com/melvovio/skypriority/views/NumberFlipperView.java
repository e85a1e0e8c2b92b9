/*
 * Shows a short number as a row of digit cells, one per child group of the top container. Each
 * group holds a digit TextView followed by a second view. init sizes each second view to its
 * digit's measured width and then shows "00". setText pads or trims the string to the cell count
 * and writes one character per cell.
 */
package com.melvovio.skypriority.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrilor.skypriority.R;

public class NumberFlipperView extends FrameLayout {

    public NumberFlipperView(Context context) {
        super(context);
        init();
    }

    public NumberFlipperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberFlipperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_number_flipper, this);

        ViewGroup top = (ViewGroup) findViewById(R.id.top);
        int len = top.getChildCount();
        for(int i = 0; i < len ; i++) {
            ViewGroup gr = (ViewGroup) top.getChildAt(i);
            View child1 = gr.getChildAt(0);
            View child2 = gr.getChildAt(1);

            // Each digit view is measured without constraints so its natural width is known before
            // layout. The second child must carry RelativeLayout params for the cast below.
            int measurespec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
            child1.measure(measurespec, measurespec);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child2.getLayoutParams();
            lp.width = child1.getMeasuredWidth();
            child2.setLayoutParams(lp);
        }
        setText("00");
    }

    public void setText(String text) {
        ViewGroup top = (ViewGroup) findViewById(R.id.top);
        int len = top.getChildCount();

        // The first cell is shown only for strings of three or more characters, counted before
        // padding. With three cells, "7" becomes "007" but the leading cell is hidden, so "07" is
        // what appears.
        if(text.length() < 3) {
            top.getChildAt(0).setVisibility(View.GONE);
        }else {
            top.getChildAt(0).setVisibility(View.VISIBLE);
        }

        // Longer strings keep their last digits, e.g. "1234" with three cells shows "234".
        if(text.length() > len) {
            text = text.substring(text.length()-len);
        }else {
            while(text.length() < len) {
                text = "0" + text;
            }
        }

        for(int i = 0; i < len ; i++) {
            ViewGroup gr = (ViewGroup) top.getChildAt(i);
            TextView tv = (TextView) gr.getChildAt(0);
            tv.setText(text.charAt(i) + "");
        }
    }
}
