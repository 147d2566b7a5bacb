/*
 * Bottom sheet for the store intro. On top of the shared frame, it logs "intro_store" and sizes
 * the gifslide1 image from a width passed in through the fragment arguments. It then loads the
 * frag_1 drawable into that image with Glide and makes the image visible once the load succeeds.
 */
package net.valbenor.sounds.fragments.Intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import audio.AppInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import net.valbenor.sounds.R;

import app.sounds.Analytics;

public class Intro_BottomSheet_Store extends Intro_BottomSheet {
    
    /**
     * Both fields stay 0 after the no-argument constructor; the width is then read back from the
     * arguments, which the system keeps when it recreates the sheet.
     */
    private int height;
    private int width;
    
    public Intro_BottomSheet_Store() {
        super();
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        Analytics.logEvent("intro_store", context);
        
        final ImageView gifSlide = contentView.findViewById(R.id.gifslide1);
        
        int sides = (int) AppInfo.dpToPx(10, getContext());
        int defaultImageHeight = (int) AppInfo.dpToPx(400, getContext());
        // Read from the arguments rather than the width field. For example, a width of 1080 px
        // gives 1080 × 0.49019608 ≈ 529.4, truncated to 529 px, while the height is fixed at
        // 400dp.
        int defaultImageWidth = (int) (getArguments().getInt("width") * 0.49019608f);
        
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(defaultImageWidth, defaultImageHeight);
        gifSlide.setLayoutParams(lparams);
        // The margins and gravity are set on the same object the view already holds, so they take
        // effect when the view is laid out.
        lparams.setMargins(sides, sides, sides, sides);
        lparams.gravity = Gravity.CENTER;
        
        // Both listener callbacks return false, so Glide still delivers the result to the view as
        // usual. The listener only makes the view visible when the image is ready.
        Glide.with(getContext())
                .load(R.drawable.frag_1)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                    
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        gifSlide.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(gifSlide);
        
        return baseView;
    }
    
    /**
     * Stores the width in the arguments bundle so that onCreateView can read it back.
     */
    public Intro_BottomSheet_Store(Context context, int height, int width) {
        super(context);
        this.height = height;
        this.width = width;
        Bundle args = new Bundle();
        args.putInt("width", width);
        setArguments(args);
    }
    
    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_intro2_bottomsheet_store;
    }
    
}
