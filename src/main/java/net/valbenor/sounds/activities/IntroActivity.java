/*
 * Two-slide app intro built on AppIntro2 with Intro and Intro2. It runs in immersive mode with a
 * skip button, colour transitions and a 70 ms vibration on each slide change. Done and Skip both
 * log analytics tagged with fromInit and then close the intro.
 */
package net.valbenor.sounds.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;

import net.valbenor.sounds.fragments.Intro.Intro;
import net.valbenor.sounds.fragments.Intro.Intro2;

import app.sounds.Analytics;

public class IntroActivity extends AppIntro2
{
    /**
     * Set from the "frominit" extra, which defaults to true when the extra is missing; it only
     * tags the analytics events.
     */
    private boolean fromInit = false;

    @Override
    public void onBackPressed()
    {
        Analytics.logEvent("intro_onback", this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null)
        {
            this.fromInit = intent.getBooleanExtra("frominit", true);
        }

        setImmersiveMode();

        Intro intro1 = Intro.newInstance();
        Intro2 intro2 = Intro2.newInstance();

        addSlide(intro1);
        addSlide(intro2);

        setSkipButtonEnabled(true);
        // Toggle color transitions between slides on/off. Color transitions give the impression of
        // mixing adjacent slides' background colors, when swiping.
        setColorTransitionsEnabled(true);

        // Vibrate on slide change, for 70 ms.
        setVibrate(true);
        setVibrateDuration(70);
    }

    @Override
    public void onDonePressed(Fragment currentFragment)
    {
        super.onDonePressed(currentFragment);
        // The analytics event is logged before finish(), after the base class has handled Done.
        Analytics.logTutorialDone(this.fromInit, this);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment)
    {
        super.onSkipPressed(currentFragment);
        Analytics.logTutorialSkipped(this.fromInit, this);
        finish();
    }

    @Override
    public void onSlideChanged(final @Nullable Fragment oldFragment, final @Nullable Fragment newFragment)
    {
        // Only delegates to the base class and adds no per-slide behaviour.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
