/*
 * Gives every grid cell the same margin on all four sides, half the grid spacing dimension each.
 */
package com.seltavio.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.seltavio.drinkwaterpro.R;

/**
 * Even spacing around the cells of the cup chooser grid.
 */
public class CupItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public CupItemDecoration(Context context) {
        // With half on each side, two neighbouring cells add up to the full gap: 16 px gives 8 +
        // 8. Odd values round down, so 15 gives 7.
        space = context.getResources().getDimensionPixelSize(R.dimen.grid_horizontal_space) / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
