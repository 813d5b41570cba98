/*
 * Wraps the caller's adapter so that each row view sits inside a SwipeMenuLayout, with a menu the
 * creator fills for that row's view type. It also watches touches in dispatchTouchEvent so that
 * rows can be dragged sideways. A touch-down records the row under the finger and closes any other
 * open row. Once a move passes the touch slop and is more horizontal than vertical, the list sends
 * its children a cancel and moves the row from the finger itself. On release the row settles open
 * or closed at half the menu's width. SwipeMenuLayout sets and clears openRow, and SwipeMenuView
 * reads itemListener when an item is tapped.
 */
package com.dorrevik.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A list whose rows swipe left to show a menu the creator fills. A horizontal drag on a row moves
 * it; let go past half the menu's width it opens, else it closes. One row is open at a time.
 */
public class SwipeMenuListView extends ListView {
    /** A menu item was tapped; answer true to keep the row open. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(SwipeMenuView menuView, int position, int index);
    }

    /** A swipe started and ended. */
    public interface OnSwipeListener {
        void onSwipeStart();

        void onSwipeEnd();
    }

    /**
     * Distance in pixels that a move must exceed before it counts as a swipe, scaled for the
     * screen.
     */
    private final int touchSlop;
    private SwipeMenuCreator creator;
    OnMenuItemClickListener itemListener;
    private OnSwipeListener swipeListener;
    /**
     * Row whose menu is open or opening; SwipeMenuLayout.settle and closeMenu write it, and a
     * touch on another row closes it.
     */
    SwipeMenuLayout openRow;
    /**
     * Row under the last touch-down, or null when the touch began on no SwipeMenuLayout child.
     */
    private SwipeMenuLayout touchRow;
    /**
     * True from the move that starts a drag until the up or cancel ends it; while it is true, this
     * list handles every move itself.
     */
    private boolean swiping;
    /**
     * X of the touch-down at first, then the X where the drag starts, so dx is measured from
     * there.
     */
    private float downX;
    private float downY;
    /**
     * Row offset when the drag started; the row follows downOffset - dx, so an open row can be
     * dragged shut from its open position.
     */
    private float downOffset;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Closes the open row. */
    public void smoothCloseMenu() {
        // Does nothing when no row is open; settle(false) slides the row shut and clears openRow.
        if (openRow != null) {
            openRow.settle(false);
        }
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        itemListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null stays null, so clearing the adapter still works; any other adapter is wrapped so
        // that getView returns SwipeMenuLayout rows.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The list sees each event before its children do, so it can take a drag away from the
        // row's own views.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                // pointToPosition gives an adapter position; subtracting the first visible
                // position turns it into a child index.
                int position = pointToPosition((int) downX, (int) downY);
                View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                // Only rows built by MenuAdapter are SwipeMenuLayouts; any other child gives null,
                // so no swipe can start.
                touchRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                // Touching another row, or no row, closes the open one; touching the open row
                // leaves it so it can be dragged back.
                if (openRow != null && openRow != touchRow) {
                    smoothCloseMenu();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Example: with a slop of 16, a move of 20 across and 5 down starts a swipe, but
                // 20 across and 30 down leaves the event to the list's scrolling.
                if (!swiping && touchRow != null && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    // Restarting from this X keeps the row from jumping by the slop distance
                    // already travelled.
                    downX = ev.getX();
                    dx = 0;
                    downOffset = touchRow.getOffset();
                    // The row's views and the list's own scrolling stop here.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Sent through super, so it reaches the children and the list's own handling
                    // without passing through this switch again.
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    if (swipeListener != null) {
                        swipeListener.onSwipeStart();
                    }
                }
                if (swiping) {
                    // A move to the left makes dx negative and opens the row; setOffset clamps the
                    // value, so from downOffset 0 with dx -400 a 300 px menu stops at 300.
                    touchRow.setOffset(downOffset - dx);
                    // Consuming the move keeps it from the list's scrolling and from the row's
                    // views.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Opens when more than half the menu shows: with a 200 px menu, an offset of
                    // 101 opens and 100 closes.
                    touchRow.settle(touchRow.getOffset() > touchRow.menu.getWidth() / 2f);
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd();
                    }
                    // The up or cancel is consumed so the list does not also treat the end of the
                    // drag as a tap.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Puts each view of the adapter into a row with its menu. */
    private final class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is one of this adapter's rows, so the cast holds; its inner content
            // goes back to the caller's adapter to reuse.
            SwipeMenuLayout row = (SwipeMenuLayout) convertView;
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            // A new row is built when nothing is recycled or the adapter returned a view other
            // than the recycled content; its menu is built once, for the view type of that
            // position.
            if (row == null || row.content != content) {
                SwipeMenu menu = new SwipeMenu(getContext());
                if (creator != null) {
                    creator.create(menu, adapter.getItemViewType(position));
                }
                row = new SwipeMenuLayout(content, new SwipeMenuView(menu, SwipeMenuListView.this), SwipeMenuListView.this);
            } else {
                // A reused row may still show another position's open menu, so it snaps shut
                // without animation.
                row.closeMenu();
            }
            // SwipeMenuView reports this position when a menu item is tapped.
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        /**
         * Observers go straight to the caller's adapter, so its change notices refresh the list
         * through the wrapper.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
