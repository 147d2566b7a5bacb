/*
 * Shows a single-slide AppIntro2 screen that holds the stats explanation fragment. The navigation
 * buttons and the page indicator are switched off, and both Done and Back close the activity
 * straight away.
 */
package net.valbenor.sounds.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;

import net.valbenor.sounds.fragments.StatsExplanationFragment;

public class StatsExplanationActivity extends AppIntro2 {

    private StatsExplanationFragment statsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(statsFragment = StatsExplanationFragment.newInstance());

        // With only one slide there is nothing to page between, so the buttons and the indicator
        // (turned off below) would serve no purpose.
        setButtonsEnabled(false);
        setColorTransitionsEnabled(true);
        setVibrate(true);
        setVibrateDuration(70L);

        setIndicatorEnabled(false);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling super, so Back always closes the screen rather than going
        // through the intro's own back handling.
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
