/*
 * Shows a list of AudioEffect items where at most one is selected at a time. Each
 * PredefinedEffectHolder reports toggles by effect name. The adapter then updates every effect's
 * selected flag, remembers the chosen effect and tells the EffectSelectionListener. Finally the
 * whole list is redrawn so every row reflects the new flags.
 */
package net.valbenor.sounds.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.valbenor.sounds.R;
import net.valbenor.sounds.holders.PredefinedEffectHolder;

import models.AudioEffect;

public class PredefinedEffectsAdapter extends RecyclerView.Adapter<PredefinedEffectsAdapter.ViewHolder>
{
    public interface EffectSelectionListener
    {
        public void onEffectSelected(AudioEffect effect);
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder
    {
        private View rootView = null;
        public ViewHolder(View view)
        {
            super(view);
            rootView = view;
        }

        public abstract void bindEffect(AudioEffect effect);
    }

    private ArrayList<AudioEffect> effects = null;
    private Context context = null;
    private EffectSelectionListener listener = null;
    /**
     * The effect most recently turned on, or null after the last toggle turned one off.
     */
    private AudioEffect selectedEffect = null;
    private ArrayList<PredefinedEffectHolder> holders = new ArrayList<PredefinedEffectHolder>();

    public PredefinedEffectsAdapter(ArrayList<AudioEffect> effects, Context context, EffectSelectionListener listener)
    {
        this.context = context;
        this.effects = effects;
        this.listener = listener;
    }

    /**
     * Relies on the list's equality check, so -1 means the effect is not in this adapter's list.
     */
    public int indexOfEffect(AudioEffect effect)
    {
        return effects.indexOf(effect);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        holder.bindEffect(effects.get(position));
    }

    @Override
    public int getItemCount()
    {
        return effects.size();
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {

        View effectView = LayoutInflater.from(parent.getContext()).inflate(R.layout.predefined_effect_item, parent, false);
        ViewHolder viewHolder = new PredefinedEffectHolder(effectView, context, new PredefinedEffectHolder.EffectListener() {
            @Override
            public void onToggle(String effectName, boolean checked)
            {
                // Resets the selection, then walks all effects: the one named effectName takes the
                // toggled state and every other one is cleared. With effects A and B, turning A on
                // selects A, clears B and passes A to the listener; turning A off clears both and
                // passes null.
                PredefinedEffectsAdapter.this.selectedEffect = null;
                for(AudioEffect effect: effects)
                {
                    if(effect.getName().equals(effectName) && checked)
                    {
                        effect.setSelected(true);
                        PredefinedEffectsAdapter.this.selectedEffect = effect;
                        listener.onEffectSelected(selectedEffect);
                    }
                    else if(effect.getName().equals(effectName) && !checked)
                    {
                        effect.setSelected(false);
                        PredefinedEffectsAdapter.this.selectedEffect = null;
                        listener.onEffectSelected(null);
                    }
                    else
                    {
                        effect.setSelected(false);
                    }
                }
                notifyDataSetChanged();
            }
        });
        holders.add((PredefinedEffectHolder)viewHolder);
        return viewHolder;
    }

}
