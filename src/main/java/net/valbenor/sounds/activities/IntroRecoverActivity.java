/*
 * Three-slide recovery intro with the same flow as IntroBotActivity, using the IntroRecover
 * slides. Skip is disabled, and the third slide's buttons stay off until IntroRecover3 reports an
 * auto-init value. Back on the first slide finishes with RESULT_CANCELED. currentSlide is updated
 * on every slide change, and the back handling compares it against slide1.
 */
package net.valbenor.sounds.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro2;

import net.valbenor.sounds.R;
import net.valbenor.sounds.fragments.IntroRecover.IntroRecover1;
import net.valbenor.sounds.fragments.IntroRecover.IntroRecover2;
import net.valbenor.sounds.fragments.IntroRecover.IntroRecover3;

public class IntroRecoverActivity extends AppIntro2 {

    private IntroRecover1 slide1 = null;
    private IntroRecover2 slide2 = null;
    private IntroRecover3 slide3 = null;
    private Fragment currentSlide = null;

    @Override
    public void onBackPressed()
    {
        if (this.currentSlide != this.slide1)
            super.onBackPressed();
        else
        {
            // An empty intent is sent with the result, so the caller gets non-null data.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.slide1 = IntroRecover1.newInstance();
        this.slide2 = IntroRecover2.newInstance();
        this.slide3 = IntroRecover3.newInstance();
        this.slide3.setResultListener(new IntroRecover3.ResultListener() {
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

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Other slides ignore Done; on slide3 the work goes to confirmSetup(), with no super call
        // or finish() here.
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
        // The buttons are disabled whenever slide3 becomes current and are enabled on any other
        // slide.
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
