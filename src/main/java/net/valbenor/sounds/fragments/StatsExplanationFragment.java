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

import h.a_2;

import i9.ResDrawable;
import i9.ResId;
import i9.LayoutIds;

import y.e_2;

/**
 * Use the {@link StatsExplanationFragment#newInstance} factory method to
 * create an instance of this fragment
 */

public class StatsExplanationFragment extends Fragment implements SlideBackgroundColorHolder {
    /**
     * Kept so setBackgroundColor can recolour the view after inflation.
     */
    private View rootView;

    /**
     * Returns a new instance on each call; no arguments are set.
     */
    public static StatsExplanationFragment newInstance() {
        return new StatsExplanationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the explanation slide and loads the animated drawable into its image view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(LayoutIds.fragment_stats_explanation, container, false);

        // The image view that Glide loads into; the frame around it is made visible only after a
        // successful load.
        final ImageView gifView = rootView.findViewById(ResId.gifstatse1);
        final FrameLayout layout = rootView.findViewById(ResId.gifstatslayout);

        // Show the surrounding layout once the animation has been loaded
        Glide.with(getContext())
                .load(ResDrawable.stats_explanation)
                .g(j.a_2.b)
                .g0(true)
                .m0(new e_2<Drawable>() {
                    // Failure callback. Returning false leaves it to Glide to handle the failure,
                    // and the layout stays in its inflated visibility.
                    @Override
                    public boolean a(final GlideException e, final Object model,
                                     final z.h_2<Drawable> target, final boolean firstResource) {
                        return false;
                    }

                    // Success callback. The frame is revealed only once the resource is ready, so
                    // an empty frame is never shown while loading.
                    @Override
                    public boolean b(final Drawable resource, final Object model,
                                     final z.h_2<Drawable> target, final a_2 dataSource,
                                     final boolean firstResource) {
                        layout.setVisibility(View.VISIBLE);
                        // Returning false lets Glide still put the resource into gifView.
                        return false;
                    }
                })
                .into(gifView);
        return rootView;
    }

    /**
     * SlideBackgroundColorHolder is the AppIntro interface for slides whose background colour the
     * intro changes. This method returns 0 as the default colour.
     */
    @Override
    public int getDefaultBackgroundColor() {
        return 0;
    }

    /**
     * Returns 0 as the colour resource id as well.
     */
    @Override
    public int getDefaultBackgroundColorRes() {
        return 0;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        if (rootView != null) {
            rootView.setBackgroundColor(backgroundColor);
        }
    }
}
