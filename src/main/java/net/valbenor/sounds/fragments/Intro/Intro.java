/*
 * Shows the first AppIntro slide from fragment_intro_1 and reports R.color.background_intro1 as
 * its colour, so the intro can blend colours between slides; the intro's chosen colour is painted
 * onto the inflated root.
 */
package net.valbenor.sounds.fragments.Intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.appintro.SlideBackgroundColorHolder;

import net.valbenor.sounds.R;

/**
 * First slide of the app tutorial: a plain welcome page; its background colour comes from
 * R.color.background_intro1.
 */
public class Intro extends Fragment implements SlideBackgroundColorHolder {
    /**
     * Stays null until onCreateView runs, so a colour set before the view is inflated is ignored.
     */
    private View rootView = null;

    public static Intro newInstance() {
        return new Intro();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_intro_1, container, false);
        return rootView;
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Reads the colour through the fragment's resources, so the fragment must be attached when
        // this is called.
        return getResources().getColor(R.color.background_intro1);
    }

    @Override
    public int getDefaultBackgroundColorRes() {
        return R.color.background_intro1;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        if (rootView != null) {
            rootView.setBackgroundColor(backgroundColor);
        }
    }
}
