/*
 * A frame layout that carries a SoundItem plus its own activated flag, and reapplies that flag to
 * the view's activated state before every draw. A state set through setSoundActivated is therefore
 * restored on the next draw even if something else changed it meanwhile.
 */
package net.valbenor.sounds.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import model.SoundItem;

public class SoundView extends FrameLayout {
    private SoundItem sound;
    private boolean activated;

    public SoundView(@NonNull Context context) {
        super(context);
    }

    public SoundView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSoundActivated(boolean activated) {
        this.activated = activated;
        super.setActivated(activated);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setActivated(activated);
        super.onDraw(canvas);
    }

    public SoundItem getSound() {
        return sound;
    }

    public void setSound(SoundItem sound) {
        this.sound = sound;
    }
}
