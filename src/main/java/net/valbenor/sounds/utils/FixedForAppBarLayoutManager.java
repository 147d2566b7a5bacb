/*
 * All four position lookups share one scan over the currently laid-out children. "First" lookups
 * walk forward from index 0 and "last" lookups walk backward from the last index. Each scan stops
 * at the first child whose window position falls inside the parent's globally visible rectangle
 * along the current orientation. The result is that child's adapter position, or
 * RecyclerView.NO_POSITION when no child qualifies.
 */
package net.valbenor.sounds.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Replaces LinearLayoutManager's visible-position lookups with a check against the parent's
 * visible rectangle in the window, so children covered or pushed off by a collapsing app bar are not
 * counted as visible.
 */
public final class FixedForAppBarLayoutManager extends LinearLayoutManager  {
    private Context context;
    public FixedForAppBarLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public FixedForAppBarLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // Checks whether the view lies (completely or partly) inside the visible area of its parent
    private boolean isViewVisible(View view, boolean completelyVisible) {

        // pos receives the child's top-left corner in window coordinates, and screen receives the
        // part of the parent actually shown after clipping by its ancestors.
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        View parent = (View)view.getParent();
        Rect screen = new Rect();
        parent.getGlobalVisibleRect(screen);

        switch (getOrientation())
        {
            case HORIZONTAL:

                int viewLeft = pos[0];
                int viewRight = pos[0] + view.getWidth();

                // Full visibility needs both edges inside the rectangle, while partial visibility
                // needs only overlap, with touching edges counting. Example: screen top 200 and
                // bottom 1000 with a view at top 150 and height 100 (bottom 250) is partly
                // visible, because 150 <= 1000 and 250 >= 200, but not completely, because 150 <
                // 200.
                return completelyVisible ? (viewLeft >= screen.left && viewRight <= screen.right) :
                        (viewLeft <= screen.right && viewRight >= screen.left);

            case VERTICAL:

                int viewTop = pos[1];
                int viewBottom = pos[1] + view.getHeight();

                return completelyVisible ? (viewTop >= screen.top && viewBottom <= screen.bottom) :
                        (viewTop <= screen.bottom && viewBottom >= screen.top);
        }

        // Reached only when the orientation is neither of the two constants.
        return false;
    }

    private View findFirstVisibleChild(int start, int end, boolean completelyVisible) {
        // end is exclusive, so (0, count) walks forward and (count - 1, -1) walks backward. With
        // zero children neither loop runs, and the result is null.
        int stepSize = start < end ? 1 : -1;

        for (int index = start; index != end; index += stepSize) {
            View child = getChildAt(index);

            if (isViewVisible(child, completelyVisible)) {
                return child;
            }
        }

        return null;
    }

    @Override
    public int findFirstCompletelyVisibleItemPosition() {
        View child = findFirstVisibleChild(0, getChildCount(), true);
        return child == null ? RecyclerView.NO_POSITION : getPosition(child);
    }

    @Override
    public int findFirstVisibleItemPosition() {
        View child = findFirstVisibleChild(0, getChildCount(), false);
        return child == null ? RecyclerView.NO_POSITION : getPosition(child);
    }

    @Override
    public int findLastCompletelyVisibleItemPosition() {
        // The backward walk makes the first match the highest-index visible child.
        View child = findFirstVisibleChild(getChildCount() - 1, -1, true);
        return child == null ? RecyclerView.NO_POSITION : getPosition(child);
    }

    @Override
    public int findLastVisibleItemPosition() {
        View child = findFirstVisibleChild(getChildCount() - 1, -1, false);
        return child == null ? RecyclerView.NO_POSITION : getPosition(child);
    }

}
