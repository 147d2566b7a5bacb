/*
 * Shows a slide explaining storage-access selection: the path passed to newInstance is stored in
 * the arguments, read back in onCreate, converted by FileUtils.formatPath and shown in a text view
 * when the view is built. The same view also loads an animated drawable through Glide and reveals
 * its enclosing frame only once the image is ready. As a SlideBackgroundColorHolder, the slide
 * supplies its default color from a color resource and applies later color changes to the inflated
 * root view.
 */
package net.valbenor.sounds.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import audio.FileUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.github.appintro.SlideBackgroundColorHolder;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import net.valbenor.sounds.R;

public class SAFExplanationFragment extends Fragment implements SlideBackgroundColorHolder {
    private String uri;
    private View rootView;

    /**
     * Puts the path under the "uri" key that onCreate reads; a null path leaves the text view
     * untouched in onCreateView.
     */
    public static SAFExplanationFragment newInstance(String uri){
        SAFExplanationFragment fragment = new SAFExplanationFragment();
        Bundle args = new Bundle();
        args.putString("uri", uri);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return getResources().getColor(R.color.saf_explanation);
    }

    @Override
    public int getDefaultBackgroundColorRes() {
        return 0;
    }

    @Override
    public void setBackgroundColor(@ColorInt int i) {
        // The color holder may be called before onCreateView has inflated the root; in that case
        // the color is dropped rather than stored.
        if(rootView != null) {
            rootView.setBackgroundColor(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uri = getArguments().getString("uri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_saf_explanation, container, false);

        if(uri != null) {
            // Overwrites the field, so a second onCreateView on the same instance passes the
            // already converted display path to formatPath again.
            uri = FileUtils.formatPath(uri, false);
            AppCompatTextView textView = rootView.findViewById(R.id.safe_cannot_find_uri_textview);
            textView.setText(uri);
        }

        //Loading gif into safe explanation page
        ImageView gifSafe = rootView.findViewById(R.id.gifsafee1);
        final FrameLayout gifLayout = rootView.findViewById(R.id.gifsafelayout);
        Glide.with(getContext())
                .load(R.drawable.saf_explanation)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its own failure handling; the
                        // frame is not made visible on this path.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        gifLayout.setVisibility(View.VISIBLE);
                        // False lets Glide still put the drawable into gifSafe itself; this
                        // callback only shows the frame that holds it.
                        return false;
                    }
                })
                .into(gifSafe);

        return rootView;
    }

}
