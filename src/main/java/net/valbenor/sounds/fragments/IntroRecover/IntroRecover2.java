/*
 * Shows the second intro slide. It inflates fragment_intro_recover2, fills in its subtitle with
 * the app name, and reports white to the AppIntro host as its background while ignoring color
 * updates.
 */
package net.valbenor.sounds.fragments.IntroRecover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.github.appintro.SlideBackgroundColorHolder;

import net.valbenor.sounds.R;

public class IntroRecover2 extends Fragment implements SlideBackgroundColorHolder {


    private View rootView;

    public IntroRecover2() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment IntroRecover2.
     */

    public static IntroRecover2 newInstance() {
        IntroRecover2 fragment = new IntroRecover2();
        return fragment;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return getResources().getColor(android.R.color.white);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {

    }

    @Override
    public int getDefaultBackgroundColorRes() {
        // Returns 0, so no color resource is offered and the host gets the color value from
        // getDefaultBackgroundColor above.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_intro_recover2, container, false);
        // Substitutes the app name into the recover_intro2_title2 format string. A format with
        // more than one placeholder would throw here; extra arguments are simply ignored.
        String subtitle = String.format(getResources().getString(R.string.recover_intro2_title2),
                getResources().getString(R.string.app_name));
        // The inflated layout must hold a view with this id, otherwise findViewById returns null
        // and setText fails.
        TextView textView = rootView.findViewById(R.id.recover_intro2_title2);
        textView.setText(subtitle);
        return rootView;
    }

}
