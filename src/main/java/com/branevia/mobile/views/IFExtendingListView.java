package com.branevia.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Setup a listview that doesn't scroll; used to display a scrollable view within a scroll view
 */
public class IFExtendingListView extends ListView {

    private int old_count = 0;
    private ViewGroup.LayoutParams params;

    public IFExtendingListView(Context context) {
        super(context);
    }

    public IFExtendingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputes the height only when the item count changes, assuming every row is as tall as
        // the first. Three 100 px rows with divider 2 and padding 20 give 326.
        if (getCount() != old_count) {
            old_count = getCount();

            params = getLayoutParams();
            int verticalPadding = getPaddingBottom() + getPaddingTop();

            int count = getCount();
            int height = 0;
            // No row is laid out in a padding-only height: wrap to one row, and measure again once
            // it is laid out.
            if (old_count > 0 && getChildAt(0) == null) old_count = 0;
            if (old_count > 0) height = getChildAt(0).getHeight() + getDividerHeight();

            params.height = (old_count == 0 && count > 0) ? ViewGroup.LayoutParams.WRAP_CONTENT : verticalPadding + (height * count);

            setLayoutParams(params);
        }

        super.onDraw(canvas);
    }
}
