/*
 * Provides an intro slide that loads an animated drawable into an image view with Glide and
 * reveals the surrounding frame only once the image is ready. As a SlideBackgroundColorHolder it
 * lets the slider read a default background of 0 and push background colours onto the root view.
 */
package net.valbenor.sounds.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.github.appintro.SlideBackgroundColorHolder;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import net.valbenor.sounds.R;

/**
 * Use the {@link StatsExplanationFragment#newInstance} factory method to
 * create an instance of this fragment
 */

public class StatsExplanationFragment extends Fragment implements SlideBackgroundColorHolder {
    /**
     * Kept after inflation so that setBackgroundColor can reach the view. It is null until
     * onCreateView runs.
     */
    private View rootView;

    /**
     * Each call returns a new fragment with no arguments.
     */
    public static StatsExplanationFragment newInstance() {
        return new StatsExplanationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_stats_explanation, container, false);

        // The frame stays at whatever visibility the layout gives it until the image arrives.
        final ImageView gifView = rootView.findViewById(R.id.gifstatse1);
        final FrameLayout layout = rootView.findViewById(R.id.gifstatslayout);

        // Show the surrounding layout once the animation has been loaded
        Glide.with(getContext())
                .load(R.drawable.stats_explanation)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new RequestListener<Drawable>() {
                    // Returning false lets Glide carry on with its normal failure handling. The
                    // frame's visibility is not changed here, so after a failed load it keeps
                    // whatever visibility the layout gave it.
                    @Override
                    public boolean onLoadFailed(final GlideException e, final Object model,
                                     final Target<Drawable> target, final boolean firstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Drawable resource, final Object model,
                                     final Target<Drawable> target, final DataSource dataSource,
                                     final boolean firstResource) {
                        // Reveals the frame only on a successful load. Because both caches are
                        // skipped, this decode happens again each time the view is created.
                        layout.setVisibility(View.VISIBLE);
                        // Returning false tells Glide the event was not consumed, so Glide still
                        // places the drawable into the image view.
                        return false;
                    }
                })
                .into(gifView);
        return rootView;
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Returns 0 as a colour integer, which means fully transparent black.
        return 0;
    }

    @Override
    public int getDefaultBackgroundColorRes() {
        // Returns 0, the value Android uses for "no resource".
        return 0;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // The slider may call this before onCreateView or after the view has gone, so the colour
        // is applied only while a root view exists.
        if (rootView != null) {
            rootView.setBackgroundColor(backgroundColor);
        }
    }
}
