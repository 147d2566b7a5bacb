/*
 * Builds a home screen of seven cards from one shared item layout, each showing an icon and a
 * title, and stacks them inside a LinearLayout. Tapping any of the first six cards, or the button
 * on it, builds and shows a tooltip that explains a feature and is anchored to a view found in the
 * host activity's own hierarchy. Tapping the last card calls openWhatsappWeb on the host, which
 * must be a MainActivity. The most recent tooltip is kept in a field so that onPause can dismiss
 * it after a short delay.
 */
package net.valbenor.sounds.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cb.Tooltip;

import db.Alignment;
import db.Position;

import i9.ResDrawable;
import i9.ResId;
import i9.LayoutIds;
import i9.ResString;

import net.valbenor.sounds.activities.MainActivity;

import s9.DensityUtils;

public class HomeFragment extends Fragment {

    /**
     * Holds only the tooltip from the most recent tap. Every click handler overwrites it, so an
     * earlier tooltip that is still open is not tracked and onPause cannot dismiss it.
     */
    private Tooltip tooltip = null;

    /**
     * Creates the fragment on the first call, with an empty arguments bundle, and returns that
     * same object on every later call. Callers therefore share one fragment rather than getting a
     * new one each time.
     */
    public static HomeFragment getInstance() {
        if (instance == null) {
            instance = new HomeFragment();
            Bundle args = new Bundle();
            instance.setArguments(args);
        }
        return instance;
    }

    /**
     * Static cache filled lazily by getInstance. It stays null until the first call.
     */
    private static HomeFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Every card follows the same sequence: inflate the item layout, set its icon and title, add
     * it to the list, attach one click listener, and then adjust its margins. The order matters,
     * because the margin step reads layout params that only exist after the card has been added.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(LayoutIds.fragment_home, container, false);

        //Create cardviews here and add them to the list, then add the item layout to inject the card to the rootview view
        final LinearLayout list = rootView.findViewById(ResId.cardlist);

        DensityUtils.dpToPx(7, getContext());
        // Converts 10 dp to pixels for the current screen density, and the cast drops any
        // fraction. For example, at a density of 2.0 this gives 20, and at 1.5 it gives 15.
        final int margins = (int) (DensityUtils.dpToPx(10, getContext()));

        //File recover card
        CardView cardView = (CardView) inflater.inflate(LayoutIds.home_item, null, true);
        ImageButton ib = cardView.findViewById(ResId.item_button);
        // Tints the icon opaque white, with every channel at 255, whatever colours the drawable
        // has.
        ib.setColorFilter(Color.argb(255, 255, 255, 255));
        ib.setImageDrawable(ContextCompat.getDrawable(getContext(), ResDrawable.restore_trash));
        TextView name = cardView.findViewById(ResId.card_text);
        name.setText(getResources().getString(ResString.home_recover_title));
        // The card was inflated with a null parent, so it has no layout params yet. When it is
        // added, LinearLayout gives it default params, and the cast below relies on that.
        list.addView(cardView);

        // The button consumes its own taps instead of passing them to the card. The same listener
        // is therefore set on both, so tapping either one gives the same result.
        View.OnClickListener ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anchor is looked up in the activity rather than in this fragment's view, so
                // the tooltip points at a control outside the card list.
                View trashButton = getActivity().findViewById(ResId.fragment_switcher_recover);
                tooltip = new Tooltip.Builder(getContext())
                        .title(getResources().getString(ResString.home_recover_title))
                        .text(getResources().getString(ResString.home_recover_exp))
                        .alignment(Alignment.auto)
                        .position(Position.anywhere)
                        .anchorView(trashButton)
                        .textSize(12)
                        .titleSize(14)
                        .build();
                // Showing the tooltip replaces the field's reference, so only this newest tooltip
                // is dismissed later by onPause.
                tooltip.show();
            }
        };

        cardView.setOnClickListener(ol);
        ib.setOnClickListener(ol);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        // Applies the horizontal margin on both the left and right, and none at the top or bottom.
        // With the 20 px example above, each side is inset by 20 px.
        params.setMargins(margins, 0, margins, 0);
        cardView.setLayoutParams(params);

        //Vchanger card
        cardView = (CardView) inflater.inflate(LayoutIds.home_item, null, true);
        ib = cardView.findViewById(ResId.item_button);
        ib.setColorFilter(Color.argb(255, 255, 255, 255));
        ib.setImageDrawable(ContextCompat.getDrawable(getContext(), ResDrawable.ic_stat_name));
        name = cardView.findViewById(ResId.card_text);
        name.setText(getResources().getString(ResString.vchanger_title));
        list.addView(cardView);

        ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View vchangerButton = getActivity().findViewById(ResId.fragment_switcher_browser);
                tooltip = new Tooltip.Builder(getContext())
                        .title(getResources().getString(ResString.vchanger_title))
                        .text(getResources().getString(ResString.vchanger_exp))
                        .alignment(Alignment.auto)
                        .position(Position.anywhere)
                        .anchorView(vchangerButton)
                        .textSize(12)
                        .titleSize(14)
                        .build();
                tooltip.show();
            }
        };

        cardView.setOnClickListener(ol);
        ib.setOnClickListener(ol);

        // The card variable now refers to the second card, so these params belong to it and are
        // separate from the first card's.
        params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        params.setMargins(margins, 0, margins, 0);
        cardView.setLayoutParams(params);

        //Statistics card
        cardView = (CardView) inflater.inflate(LayoutIds.home_item, null, true);
        ib = cardView.findViewById(ResId.item_button);
        ib.setImageDrawable(ContextCompat.getDrawable(getContext(), ResDrawable.graph_icon));
        ib.setColorFilter(Color.argb(255, 255, 255, 255));
        name = cardView.findViewById(ResId.card_text);
        name.setText(getResources().getString(ResString.stats_title));
        list.addView(cardView);

        ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View statsButton = getActivity().findViewById(ResId.fragment_switcher_stats);
                tooltip = new Tooltip.Builder(getContext())
                        .title(getResources().getString(ResString.stats_title))
                        .text(getResources().getString(ResString.stats_exp))
                        .alignment(Alignment.auto)
                        .position(Position.anywhere)
                        .anchorView(statsButton)
                        .textSize(12)
                        .titleSize(14)
                        .build();
                tooltip.show();
            }
        };

        cardView.setOnClickListener(ol);
        ib.setOnClickListener(ol);

        params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        params.setMargins(margins, 0, margins, 0);
        cardView.setLayoutParams(params);

        //Bot card
        cardView = (CardView) inflater.inflate(LayoutIds.home_item, null, true);
        ib = cardView.findViewById(ResId.item_button);
        ib.setColorFilter(Color.argb(255, 255, 255, 255));
        ib.setImageDrawable(ContextCompat.getDrawable(getContext(), ResDrawable.robot_menu));
        name = cardView.findViewById(ResId.card_text);
        name.setText(getResources().getString(ResString.bot_title));
        list.addView(cardView);

        ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern is the same as the earlier cards, except that the anchor is the
                // host's bot switcher view and the tooltip uses the bot title and explanation
                // strings.
                View botButton = getActivity().findViewById(ResId.fragment_switcher_bot);
                tooltip = new Tooltip.Builder(getContext())
                        .title(getResources().getString(ResString.bot_title))
                        .text(getResources().getString(ResString.bot_exp))
                        .alignment(Alignment.auto)
                        .position(Position.anywhere)
                        .anchorView(botButton)
                        .textSize(12)
                        .titleSize(14)
                        .build();
                tooltip.show();
            }
        };

        cardView.setOnClickListener(ol);
        ib.setOnClickListener(ol);

        params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        params.setMargins(margins, 0, margins, 0);
        cardView.setLayoutParams(params);

        //Backup card
        cardView = (CardView) inflater.inflate(LayoutIds.home_item, null, true);
        ib = cardView.findViewById(ResId.item_button);
        ib.setColorFilter(Color.argb(255, 255, 255, 255));
        ib.setImageDrawable(ContextCompat.getDrawable(getContext(), ResDrawable.drive_upload));
        name = cardView.findViewById(ResId.card_text);
        name.setText(getResources().getString(ResString.backup_title));
        list.addView(cardView);

        ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View backupButton = getActivity().findViewById(ResId.fragment_switcher_store);
                tooltip = new Tooltip.Builder(getContext())
                        .title(getResources().getString(ResString.backup_title))
                        .text(getResources().getString(ResString.backup_exp))
                        .alignment(Alignment.auto)
                        .position(Position.anywhere)
                        .anchorView(backupButton)
                        .textSize(12)
                        .titleSize(14)
                        .build();
                tooltip.show();
            }
        };

        cardView.setOnClickListener(ol);
        ib.setOnClickListener(ol);

        params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        params.setMargins(margins, 0, margins, 0);
        cardView.setLayoutParams(params);

        //Send message card
        cardView = (CardView) inflater.inflate(LayoutIds.home_item, null, true);
        ib = cardView.findViewById(ResId.item_button);
        // This card sets its icon without the white tint that the other cards apply, so the
        // drawable keeps its own colours.
        ib.setImageDrawable(ContextCompat.getDrawable(getContext(), ResDrawable.icon_send_message_icon));
        name = cardView.findViewById(ResId.card_text);
        name.setText(getResources().getString(ResString.nocontact_title));
        list.addView(cardView);

        ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View sendMessageButton = getActivity().findViewById(ResId.fragment_switcher_sendmessage);
                tooltip = new Tooltip.Builder(getContext())
                        .title(getResources().getString(ResString.nocontact_title))
                        .text(getResources().getString(ResString.nocontact_exp))
                        .alignment(Alignment.auto)
                        .position(Position.anywhere)
                        .anchorView(sendMessageButton)
                        .textSize(12)
                        .titleSize(14)
                        .build();
                tooltip.show();
            }
        };

        cardView.setOnClickListener(ol);
        ib.setOnClickListener(ol);

        params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        params.setMargins(margins, 0, margins, 0);
        cardView.setLayoutParams(params);

        //Whatsapp Web card
        cardView = (CardView) inflater.inflate(LayoutIds.home_item, null, true);
        ib = cardView.findViewById(ResId.item_button);
        ib.setColorFilter(Color.argb(255, 255, 255, 255));
        ib.setImageDrawable(ContextCompat.getDrawable(getContext(), ResDrawable.logo_whatsapp));
        name = cardView.findViewById(ResId.card_text);
        name.setText(getResources().getString(ResString.wweb_title));
        list.addView(cardView);

        ol = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host activity to be a MainActivity. Any other host throws
                // a ClassCastException as soon as this card is tapped.
                MainActivity ma = (MainActivity) getActivity();
                ma.openWhatsappWeb();
            }
        };

        cardView.setOnClickListener(ol);
        ib.setOnClickListener(ol);

        params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        params.setMargins(margins, 0, margins, 0);
        cardView.setLayoutParams(params);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissal is delayed by 1500 ms rather than done at once. The Handler is created on the
        // thread that runs onPause, so the dismissal runs later on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field is null if no card has been tapped since the fragment was created, in
                // which case there is nothing to dismiss.
                if (tooltip != null) {
                    tooltip.dismiss();
                }
            }
        }, 1500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
