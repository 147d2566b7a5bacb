/*
 * Bottom sheet that displays the recorder layout within the shared Intro_BottomSheet frame. It
 * records an "intro_recorder" analytics event every time its view is created.
 */
package net.valbenor.sounds.fragments.Intro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.valbenor.sounds.R;

import app.sounds.Analytics;

public class Intro_BottomSheet_Recorder extends Intro_BottomSheet {
    public Intro_BottomSheet_Recorder(){
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass builds baseView and inserts the recorder layout. This override then logs
        // the event and returns that same view.
        super.onCreateView(inflater,container,savedInstanceState);
        Analytics.logEvent("intro_recorder",context);
        return baseView;
    }

    public Intro_BottomSheet_Recorder(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_intro2_bottomsheet_recorder;
    }
}
