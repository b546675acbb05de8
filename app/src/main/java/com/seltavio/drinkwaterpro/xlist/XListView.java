/*
 * onTouchEvent turns a vertical drag into two measures: the height of a header that starts at
 * zero, and a pull-up distance at the bottom. When the gesture ends, both are compared with one
 * threshold, the header collapses and the pull-up resets. Every event still reaches ListView, so
 * normal scrolling continues alongside.
 */
package com.seltavio.drinkwaterpro.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;

/**
 * A ListView with pull-to-refresh at the top and load-more at the bottom. Pulling the first row
 * down far enough, when refresh is enabled, calls onRefresh. The footer, while load-more is
 * enabled, calls onLoadMore when tapped or when the list is pulled up past its end; it is armed
 * again by the next setPullLoadEnable.
 */
public class XListView extends ListView {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Finger travel is divided by this, so a 90 px drag moves the header or the pull-up by 50 px.
     */
    private static final float PULL_RATIO = 1.8f;

    private XListViewListener listener;
    private final FrameLayout header;
    private final TextView footer;
    /**
     * 60 dp in pixels, 120 at density 2; the header and the pull-up must each reach it, and it
     * also sizes the spinner (half) and the footer padding (a quarter).
     */
    private final int threshold;
    private boolean refreshEnabled = true;
    private boolean loadEnabled;
    /**
     * Set by startLoadMore and cleared only by setPullLoadEnable, so one arming yields at most one
     * onLoadMore.
     */
    private boolean loading;
    private boolean footerAdded;
    /**
     * -1 means no drag in progress, so the next move only records a position.
     */
    private float lastY = -1;
    private int headerHeight;
    private float pullUp;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = Math.round(60 * getResources().getDisplayMetrics().density);

        // The list measures a zero-height header as unbounded, so the height is set on an inner
        // container.
        header = new FrameLayout(context);
        header.addView(new ProgressBar(context), new FrameLayout.LayoutParams(threshold / 2, threshold / 2, Gravity.CENTER));
        FrameLayout headerRow = new FrameLayout(context);
        headerRow.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerRow, null, false);

        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, threshold / 4, 0, threshold / 4);
        footer.setText(R.string.load_more);
        footer.setVisibility(View.GONE);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added once, before the adapter, so the adapter gets wrapped with it.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footer, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        refreshEnabled = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        loadEnabled = enable;
        loading = false;
        footer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private void startLoadMore() {
        if (loadEnabled && !loading && listener != null) {
            loading = true;
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        // Clamped at 0 because an upward drag shrinks the header by negative amounts.
        headerHeight = Math.max(0, height);
        header.getLayoutParams().height = headerHeight;
        header.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pullUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // An upward drag while the header is open shrinks it: a 100 px header dragged up
                // 36 px becomes 100 + round(-20) = 80.
                if (refreshEnabled && getFirstVisiblePosition() == 0 && (headerHeight > 0 || deltaY > 0)) {
                    setHeaderHeight(headerHeight + Math.round(deltaY / PULL_RATIO));
                } else if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
                    pullUp -= deltaY / PULL_RATIO;
                }
                break;
            // Up, cancel and any other action, including a second finger going down, end the drag
            // here.
            default:
                lastY = -1;
                // At density 2 a refresh needs a 120 px header, roughly a 216 px drag, and the
                // header collapses right after, whatever the listener does.
                if (headerHeight >= threshold && listener != null) {
                    listener.onRefresh();
                }
                setHeaderHeight(0);
                if (pullUp >= threshold) {
                    startLoadMore();
                }
                pullUp = 0;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
