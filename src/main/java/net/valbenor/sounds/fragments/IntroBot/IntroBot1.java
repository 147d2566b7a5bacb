/*
 * Shows a fixed intro slide. The fragment inflates fragment_intro_bot1 and gives the AppIntro host
 * white as its background through SlideBackgroundColorHolder. It ignores any color the host pushes
 * back.
 */
package net.valbenor.sounds.fragments.IntroBot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.github.appintro.SlideBackgroundColorHolder;

import net.valbenor.sounds.R;

public class IntroBot1 extends Fragment implements SlideBackgroundColorHolder {


    private View rootView;

    public IntroBot1() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment IntroBot1.
     */

    public static IntroBot1 newInstance() {
        IntroBot1 fragment = new IntroBot1();
        return fragment;
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Resolves white from the platform palette via getResources(), so this works only while
        // the fragment is attached to a context.
        return getResources().getColor(android.R.color.white);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {

    }

    @Override
    public int getDefaultBackgroundColorRes() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_intro_bot1, container, false);
        return rootView;
    }

}
