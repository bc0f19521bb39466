/*
 * Each item view is built once by fillChildren, which runs on setAdapter and on every data change,
 * and then requests a layout. onMeasure gives each child its natural width and a height from the
 * parent's spec, and onLayout places the children end to end, shifted left by mOffsetX. Touches
 * reach the GestureDetector through dispatchTouchEvent. Its onScroll calls scrollByX, which shifts
 * the existing children without a new layout, and its onSingleTapUp hit-tests them. mOffsetX is
 * the state that layout and scrolling share, and both clamp it to 0..maxOffset().
 */
package com.lanvatia.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's items out in one row, left to right, and scrolls sideways by
 * dragging. A tap on an item goes to the OnItemClickListener with the item's position. Every item
 * view is made at once (no recycling), which suits the short lists it shows.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels the row is scrolled to the left. It is reset to 0 only by setAdapter, so it survives
     * data changes and relayouts, where onLayout clamps it again.
     */
    private int mOffsetX = 0;
    private final GestureDetector mGesture;

    /**
     * A change and an invalidation are handled alike, by rebuilding every child. The observer is
     * registered only with the current adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so a finger moving 30 px left
                // gives 30 and the offset grows by 30. The parent is only kept from intercepting
                // when the horizontal part is larger than the vertical one.
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    // A sideways drag is ours, not the parent scroll view's.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Runs for every scroll event, vertical-dominant ones included, so any horizontal
                // part still moves the row.
                scrollByX((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect rect = new Rect();
                // Hit rects are in this view's coordinates and already include the scroll, because
                // scrollByX moves the children themselves. Child index i equals the adapter
                // position because fillChildren adds one child per item in order.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                // A tap in the padding or past the last item reaches no child and is not a click.
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Without this, the old adapter's changes would keep rebuilding this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mOffsetX = 0;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillChildren();
    }

    /**
     * Rebuilds one child per adapter item, keeping the scroll position.
     */
    private void fillChildren() {
        // The in-layout remove and add calls skip a layout request for each child; the single
        // requestLayout below covers them all.
        removeAllViewsInLayout();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                // Children without params get the ViewGroup default (wrap_content both ways).
                // onMeasure reads child.getLayoutParams().height, so every child needs params.
                addViewInLayout(child, -1, params == null ? generateDefaultLayoutParams() : params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The width spec is UNSPECIFIED, so each child takes its natural width. The height
            // comes from the parent's spec minus the vertical padding.
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // If the parent fixes the height, that height is used. Otherwise it is the tallest child
        // plus padding, capped by an AT_MOST limit: children 40 and 60 px tall, padding 8+8 and
        // AT_MOST 100 give 76.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        // The width follows the spec, not the sum of the children, which is what makes the row
        // scrollable.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The items or the width may have shrunk since the last scroll. For example, an offset of
        // 500 with a new maxOffset of 200 becomes 200.
        mOffsetX = Math.max(0, Math.min(mOffsetX, maxOffset()));
        int x = getPaddingLeft() - mOffsetX;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    /**
     * How far the row can scroll: its width past the visible width, 0 when it fits.
     */
    private int maxOffset() {
        // Example: padding 10+10, three children 100 px wide and a view width of 200 give a total
        // of 320 and a maximum of 120.
        int total = getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            total += getChildAt(i).getMeasuredWidth();
        }
        return Math.max(0, total - getWidth());
    }

    private void scrollByX(int dx) {
        // The target is clamped, so a drag past either end changes nothing and skips the redraw.
        int offset = Math.max(0, Math.min(mOffsetX + dx, maxOffset()));
        if (offset != mOffsetX) {
            for (int i = 0; i < getChildCount(); i++) {
                // Shifts each child by the old offset minus the new one; going from 0 to 30 moves
                // every child 30 px left. This is where onLayout would put them, so no relayout is
                // needed.
                getChildAt(i).offsetLeftAndRight(mOffsetX - offset);
            }
            mOffsetX = offset;
            invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the touch too (pressed states), but the row decides scrolls and taps.
        super.dispatchTouchEvent(ev);
        // The detector also sees events that a child consumed. Returning true keeps the rest of
        // the gesture coming to this view.
        mGesture.onTouchEvent(ev);
        return true;
    }
}
