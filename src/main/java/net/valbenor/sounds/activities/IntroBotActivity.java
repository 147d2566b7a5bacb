/*
 * Three-slide bot setup intro that BotActivity starts for a result. Skip is off, and on the third
 * slide the buttons stay disabled until IntroBot3 reports an auto-init value through its listener,
 * which passes it to setButtonsEnabled. currentSlide tracks the visible slide, so back on the
 * first slide cancels the whole intro with RESULT_CANCELED. BotActivity's introInitRequest path
 * answers that by closing itself.
 */
package net.valbenor.sounds.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;

import net.valbenor.sounds.R;
import net.valbenor.sounds.fragments.IntroBot.IntroBot1;
import net.valbenor.sounds.fragments.IntroBot.IntroBot2;
import net.valbenor.sounds.fragments.IntroBot.IntroBot3;

public class IntroBotActivity extends AppIntro2 {

    private IntroBot1 slide1 = null;
    private IntroBot2 slide2 = null;
    private IntroBot3 slide3 = null;
    private Fragment currentSlide = null;

    @Override
    public void onBackPressed()
    {
        // Back on later slides goes through the base class; on the first slide it ends the intro
        // as cancelled.
        if (this.currentSlide != this.slide1)
            super.onBackPressed();
        else
        {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.slide1 = IntroBot1.newInstance();
        this.slide2 = IntroBot2.newInstance();
        this.slide3 = IntroBot3.newInstance();
        this.slide3.setResultListener(new IntroBot3.ResultListener() {
            @Override
            public void onAutoInitChanged(boolean value) {
                setButtonsEnabled(value);
            }
        });
        this.currentSlide = this.slide1;

        addSlide(this.slide1);
        addSlide(this.slide2);
        addSlide(this.slide3);

        setSkipButtonEnabled(false);
        setIndicatorColor(getColor(R.color.white), getColor(R.color.colorPrimaryDark));
        setColorTransitionsEnabled(true);
        setVibrate(false);
    }

    /**
     * Done is acted on only on slide3, by slide3.confirmSetup(); neither super nor finish() is
     * called here.
     */
    @Override
    public void onDonePressed(Fragment currentFragment) {
        if (currentFragment == this.slide3)
        {
            slide3.confirmSetup();
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skip is disabled in onCreate; if it still runs, it finishes without setting a result, so
        // the caller receives RESULT_CANCELED.
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onSlideChanged(final @Nullable Fragment oldFragment, final @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        // Entering slide3 disables the buttons each time, so a value reported earlier must be
        // reported again; leaving slide3 re-enables them.
        if (newFragment == this.slide3)
        {
            setButtonsEnabled(false);
        }
        else
        {
            setButtonsEnabled(true);
        }
        this.currentSlide = newFragment;
    }
}
