/*
 * Reserves a strip below each qualifying row through its item offsets and paints that strip in
 * light grey during onDraw. Both steps ask hasDivider, so the space and the line always agree. A
 * row qualifies unless its adapter position is excluded or, once divider types are set, its view
 * type is not among them.
 */
package com.seltavio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.seltavio.drinkwaterpro.R;

/**
 * A thin line under each row of a vertical list, except under the excluded positions and, when
 * divider types are set, under rows of other view types.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;
    private int[] excludedPositions = new int[0];
    /**
     * Null means every view type gets a line.
     */
    private int[] dividerTypes;

    public DividerDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.gray_e0));
        // One density-independent pixel, never below 1 px: density 2.625 gives 3 px, and 0.75
        // rounds to 1.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    public void setExcludedPositions(int[] positions) {
        excludedPositions = positions;
    }

    public void setSkipTypes(int[] positions) {
        setExcludedPositions(positions);
    }

    /**
     * Only rows of these view types get a line.
     */
    public void setDividerTypes(int[] types) {
        dividerTypes = types;
    }

    private boolean hasDivider(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        // Rows without a settled adapter position, such as ones being removed, get neither space
        // nor line.
        if (position == RecyclerView.NO_POSITION || contains(excludedPositions, position)) {
            return false;
        }
        return dividerTypes == null || contains(dividerTypes, parent.getAdapter().getItemViewType(position));
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(parent, view) ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the list's content width, inside its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(parent, child)) {
                // Drawn from the child's bottom edge into the gap that getItemOffsets left there.
                int top = child.getBottom();
                c.drawRect(left, top, right, top + height, paint);
            }
        }
    }
}
