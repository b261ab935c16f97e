/*
 * A ScrollView whose height is capped at maxHeight density-independent pixels; content shorter
 * than the cap is left to wrap.
 */
package com.branevia.mobile.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

public class PPScrollView extends ScrollView
{
    public static final int maxHeight = 200;

    public PPScrollView(Context context)
    {
        super(context);
    }

    public PPScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PPScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Replaces the parent's height spec with AT_MOST 200 dp, so the view is never taller than
        // that and scrolls past it; at density 2.0 the cap is 400 px.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(dpToPx(getResources(), maxHeight), MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int dpToPx(Resources res, int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
