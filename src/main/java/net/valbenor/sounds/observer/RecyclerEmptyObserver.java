/*
 * Switches between a list and its placeholder view according to the adapter's item count. The
 * check reruns after full changes, insertions and removals. The constructor runs it once straight
 * away, so the adapter should already be attached; with no adapter or no empty view, nothing
 * changes.
 */
package net.valbenor.sounds.observer;

import android.view.View;
import android.view.animation.Animation;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerEmptyObserver extends RecyclerView.AdapterDataObserver {
    private View emptyView;
    private RecyclerView recyclerView;
    public RecyclerEmptyObserver(RecyclerView recyclerView, View emptyView){
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        updateVisibility();
    }

    private void updateVisibility(){
        if (emptyView != null && recyclerView.getAdapter() != null) {
            // Exactly one of the two views ends up visible: a count of 0 shows the placeholder and
            // hides the list, and any other count does the reverse.
            int emptyViewVisibility = recyclerView.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE;
            int listVisibility = recyclerView.getAdapter().getItemCount() == 0 ? View.GONE : View.VISIBLE;
            emptyView.setVisibility(emptyViewVisibility);

            // An animation attached to the placeholder runs only while the placeholder is shown.
            Animation animation = emptyView.getAnimation();
            if (animation != null) {
                if (emptyViewVisibility == View.VISIBLE)
                    animation.start();
                else
                    animation.cancel();
            }
            recyclerView.setVisibility(listVisibility);
        }
    }

    @Override
    public void onChanged() {
        updateVisibility();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        updateVisibility();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        updateVisibility();
    }
}
