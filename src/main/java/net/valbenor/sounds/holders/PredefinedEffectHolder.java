/*
 * Shows one predefined audio effect with an icon, a name and a selection checkbox, and reports
 * checkbox changes to an EffectListener keyed by the effect key. The icon comes from an icon-font
 * name when one is set, otherwise from a drawable resource. Bind detaches the checkbox listener
 * before restoring the saved state, so that restoring a recycled row does not look like a user
 * toggle.
 */
package net.valbenor.sounds.holders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.widget.IconTextView;

import net.valbenor.sounds.R;
import net.valbenor.sounds.adapters.PredefinedEffectsAdapter;

import models.AudioEffect;

public class PredefinedEffectHolder extends PredefinedEffectsAdapter.ViewHolder {

    private Context context;
    private String key, iconName;
    private int iconRes;
    private boolean selected = false;

    private EffectListener listener;

    private CheckBox checkBox = null;
    private TextView nameText = null;
    private IconTextView iconText = null;
    private ImageView iconImage = null;

    private String effectKey = "";

    public PredefinedEffectHolder(final View itemView, Context context, final EffectListener listener) {
        super(itemView);
        this.context = context;
        this.listener = listener;

        // Sets top and bottom margins to 7dp, rounded: density 3.0 gives 21.5 truncated to 21 px.
        ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        float dps = context.getResources().getDisplayMetrics().density;
        layoutParams.setMargins(layoutParams.leftMargin, (int) (7 * dps + 0.5f), layoutParams.rightMargin, (int) (7 * dps + 0.5f));
        itemView.setLayoutParams(layoutParams);

        this.checkBox = itemView.findViewById(R.id.predefined_selected);
        this.nameText = itemView.findViewById(R.id.predefined_name);
        this.iconImage = itemView.findViewById(R.id.predefined_icon_imageview);
        this.iconText = itemView.findViewById(R.id.predefined_icon);
    }

    @Override
    public void bindEffect(AudioEffect audioEffect) {
        this.effectKey = audioEffect.getEffectKey();
        this.key = audioEffect.getKey();
        this.iconName = audioEffect.getIconName();
        this.iconRes = audioEffect.getIconRes();
        this.selected = audioEffect.isSelected();

        // The name shown is the effect key, the same value passed to onToggle; the separate key
        // field is only stored.
        nameText.setText(effectKey);

        // An icon-font name wins over a drawable; only one of the two views stays visible.
        if (iconName != null) {
            iconText.setText(iconName);
            iconImage.setVisibility(View.GONE);
            iconText.setVisibility(View.VISIBLE);
        } else if (iconRes != -1) {
            iconImage.setImageResource(iconRes);
            iconImage.setVisibility(View.VISIBLE);
            iconText.setVisibility(View.GONE);
        }

        // Clearing the listener first keeps setChecked from firing onToggle with the old effect's
        // key while the row is being rebound.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selected);
        // Uses the effectKey field, which a later bind overwrites, so toggles always report the
        // row's current effect.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                listener.onToggle(effectKey, isChecked);
            }
        });
    }

    /**
     * Receives the effect key and the new checked state on each user toggle.
     */
    public interface EffectListener {
        public void onToggle(String effectKey, boolean selected);
    }
}
