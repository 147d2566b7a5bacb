/*
 * Shows a single SAFExplanationFragment slide inside an AppIntro2 screen and passes it the string
 * from the intent's "uri" extra. The screen closes when Done is pressed.
 */
package net.valbenor.sounds.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;

import net.valbenor.sounds.fragments.SAFExplanationFragment;

public class SAFExplanationActivity extends AppIntro2
{
    private SAFExplanationFragment slide = null;
    private String uri = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getIntent() != null)
        {
            // getStringExtra returns null when the extra is missing, so uri can become null
            // instead of keeping its empty default.
            uri = getIntent().getStringExtra("uri");
        }

        slide = SAFExplanationFragment.newInstance(uri);
        addSlide(slide);

        // Navigation buttons and the page indicator are turned off, colour transitions are on, and
        // vibration is set to 70 ms.
        setButtonsEnabled(false);
        setColorTransitionsEnabled(true);
        setVibrate(true);
        setVibrateDuration(70);
        setIndicatorEnabled(false);
    }

    @Override public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Decide what to do when the user clicks on "Done"
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment)
    {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
