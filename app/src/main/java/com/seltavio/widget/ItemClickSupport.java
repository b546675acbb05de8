/*
 * Routes taps on RecyclerView rows to item listeners. When a row is attached to the window, it
 * gets one shared click handler and one shared long-click handler, and these look up the row's
 * adapter position. The listener fields are read both at attach time and at tap time. Set
 * listeners before rows attach; rows already attached get the handlers only when they attach
 * again.
 */
package com.seltavio.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item click and long-click listeners for a RecyclerView, set on each row as it is attached.
 */
public class ItemClickSupport {

    /**
     * Override either name; a click reaches onItemClick, which by default passes it on to
     * onItemClicked.
     */
    public interface OnItemClickListener {
        default void onItemClick(RecyclerView recyclerView, int position, View v) {
            onItemClicked(recyclerView, position, v);
        }

        default void onItemClicked(RecyclerView recyclerView, int position, View v) {
        }
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    /**
     * The position is looked up at tap time, so it follows the adapter's current order, not the
     * order when the row was bound.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                int position = recyclerView.getChildAdapterPosition(v);
                clickListener.onItemClick(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                int position = recyclerView.getChildAdapterPosition(v);
                return longClickListener.onItemLongClicked(recyclerView, position, v);
            }
            // Returns false without a listener, so the long press is not consumed.
            return false;
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (clickListener != null) {
                    view.setOnClickListener(onClick);
                }
                if (longClickListener != null) {
                    view.setOnLongClickListener(onLongClick);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Each call makes a new instance with its own attach listener; the caller keeps the returned
     * object to set listeners on it.
     */
    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public static ItemClickSupport attachTo(RecyclerView recyclerView) {
        return addTo(recyclerView);
    }

    /**
     * Returns this so the setters can be chained after addTo.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
