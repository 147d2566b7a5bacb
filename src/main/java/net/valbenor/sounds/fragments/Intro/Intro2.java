/*
 * Builds an intro slide that lists eight tappable cards. Each card is inflated from the same item
 * layout, gets its own menu string, and opens one subclass of Intro_BottomSheet. All cards are
 * added to the cardlist container in order and share one layout params object that carries their
 * margins. The slide also reports its background colour to the AppIntro library through
 * SlideBackgroundColorHolder, both as a resolved colour and as a resource id, and both point at
 * the same colour resource.
 */
package net.valbenor.sounds.fragments.Intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import audio.AppInfo;

import com.github.appintro.SlideBackgroundColorHolder;

import net.valbenor.sounds.R;

public class Intro2 extends Fragment implements SlideBackgroundColorHolder {
    /**
     * Holds the inflated slide layout. It is assigned and returned in onCreateView and stays null
     * until then.
     */
    private View rootView=null;
    @Override
    public int getDefaultBackgroundColor() {
        return getResources().getColor(R.color.background_intro2);
    }

    /**
     * The body is empty, so any colour the intro library passes in is ignored and nothing on the
     * slide changes.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {

    }

    /**
     * Factory that returns a fresh slide with no arguments set.
     */
    public static Intro2 newInstance(){
       return new Intro2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework attaches the returned view to
        // the container itself.
        rootView=inflater.inflate(R.layout.fragment_intro_2,container,false);
        LinearLayout cardList=rootView.findViewById(R.id.cardlist);
        // Card margins are 7dp above and below and 10dp left and right. AppInfo.dpToPx converts
        // them to pixels and the cast truncates them to whole pixels.
        int verticalMargin= (int) AppInfo.dpToPx(7,getContext());
        int horizontalMargin=(int)AppInfo.dpToPx(10,getContext());
        // With a null root the attach flag has no effect. The card comes back detached and without
        // layout params, and it only gets LinearLayout params once it is added to cardList.
        CardView rec = (CardView) inflater.inflate(R.layout.intro2_item, null, true);
        ImageButton cardButton0=rec.findViewById(R.id.item_button);
        TextView cardT0=rec.findViewById(R.id.card_text);
        cardT0.setText(getResources().getString(R.string.intro2_recover_menu));
        cardList.addView(rec);
        // One listener serves both the card and its inner button, so a tap on either opens the
        // same sheet. Every sheet in this slide is shown under the tag "bottom_sheet".
        View.OnClickListener openRestoreSheet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intro_BottomSheet_Restore bottomSheet_restore=new Intro_BottomSheet_Restore(getActivity());
                bottomSheet_restore.show(getActivity().getSupportFragmentManager(), "bottom_sheet");
            }
        };
        rec.setOnClickListener(openRestoreSheet);
        cardButton0.setOnClickListener(openRestoreSheet);

        // This cast works only because addView above has already given the card the LinearLayout's
        // default params; read before addView, getLayoutParams would return null. The same object
        // is then reused for every later card, so changing it changes the spacing of all eight
        // cards.
        LinearLayout.LayoutParams cardLayoutParams=(LinearLayout.LayoutParams)rec.getLayoutParams();
        cardLayoutParams.setMargins(horizontalMargin,verticalMargin,horizontalMargin,verticalMargin);
        rec.setLayoutParams(cardLayoutParams);

        CardView rec1 = (CardView) inflater.inflate(R.layout.intro2_item, null, true);
        ImageButton cardButton1=rec1.findViewById(R.id.item_button);
        TextView cardT1=rec1.findViewById(R.id.card_text);
        cardT1.setText(getResources().getString(R.string.intro2_vchanger_menu));
        cardList.addView(rec1);
        // Reuses the first card's params object after adding this card, so it gets the same
        // margins.
        rec1.setLayoutParams(cardLayoutParams);
        View.OnClickListener openVChangerSheet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intro_BottomSheet_VChanger bottomSheet_vchanger=new Intro_BottomSheet_VChanger(getActivity());
                bottomSheet_vchanger.show(getActivity().getSupportFragmentManager(), "bottom_sheet");
            }
        };
        rec1.setOnClickListener(openVChangerSheet);
        cardButton1.setOnClickListener(openVChangerSheet);

        CardView rec2 = (CardView) inflater.inflate(R.layout.intro2_item, null, true);
        ImageButton cardButton2=rec2.findViewById(R.id.item_button);
        TextView cardT2=rec2.findViewById(R.id.card_text);
        cardT2.setText(getResources().getString(R.string.intro2_store_menu));
        cardList.addView(rec2);
        rec2.setLayoutParams(cardLayoutParams);
        View.OnClickListener openStoreSheet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store sheet receives the fragment view's height and width, read at tap time
                // when the slide is already laid out. It sizes its image from that width.
                Intro_BottomSheet_Store bottomSheet_store=new Intro_BottomSheet_Store(getActivity(),getView().getHeight(),getView().getWidth());
                bottomSheet_store.show(getActivity().getSupportFragmentManager(), "bottom_sheet");
            }
        };
        rec2.setOnClickListener(openStoreSheet);
        cardButton2.setOnClickListener(openStoreSheet);


        CardView rec3 = (CardView) inflater.inflate(R.layout.intro2_item, null, true);
        ImageButton cardButton3=rec3.findViewById(R.id.item_button);
        TextView cardT3=rec3.findViewById(R.id.card_text);
        cardT3.setText(getResources().getString(R.string.intro2_backup_menu));
        cardList.addView(rec3);
        rec3.setLayoutParams(cardLayoutParams);
        View.OnClickListener openBackupSheet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intro_BottomSheet_Backup bottomSheet_backup=new Intro_BottomSheet_Backup(getActivity());
                bottomSheet_backup.show(getActivity().getSupportFragmentManager(), "bottom_sheet");
            }
        };
        rec3.setOnClickListener(openBackupSheet);
        cardButton3.setOnClickListener(openBackupSheet);


        CardView rec4 = (CardView) inflater.inflate(R.layout.intro2_item, null, true);
        ImageButton cardButton4=rec4.findViewById(R.id.item_button);
        TextView cardT4=rec4.findViewById(R.id.card_text);
        cardT4.setText(getResources().getString(R.string.intro2_recorder_menu));
        cardList.addView(rec4);
        rec4.setLayoutParams(cardLayoutParams);
        View.OnClickListener openRecorderSheet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intro_BottomSheet_Recorder bottomSheet_recorder=new Intro_BottomSheet_Recorder(getActivity());
                bottomSheet_recorder.show(getActivity().getSupportFragmentManager(), "bottom_sheet");
            }
        };
        rec4.setOnClickListener(openRecorderSheet);
        cardButton4.setOnClickListener(openRecorderSheet);


        CardView rec5 = (CardView) inflater.inflate(R.layout.intro2_item, null, true);
        ImageButton cardButton5=rec5.findViewById(R.id.item_button);
        TextView cardT5=rec5.findViewById(R.id.card_text);
        cardT5.setText(getResources().getString(R.string.intro2_no_contacts_menu));
        cardList.addView(rec5);
        rec5.setLayoutParams(cardLayoutParams);
        View.OnClickListener openNoContactSheet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intro_BottomSheet_NoContact bottomSheet_nocontact=new Intro_BottomSheet_NoContact(getActivity());
                bottomSheet_nocontact.show(getActivity().getSupportFragmentManager(), "bottom_sheet");
            }
        };
        rec5.setOnClickListener(openNoContactSheet);
        cardButton5.setOnClickListener(openNoContactSheet);

        CardView rec6 = (CardView) inflater.inflate(R.layout.intro2_item, null, true);
        ImageButton cardButton6=rec6.findViewById(R.id.item_button);
        TextView cardT6=rec6.findViewById(R.id.card_text);
        cardT6.setText(getResources().getString(R.string.intro2_bot_menu));
        cardList.addView(rec6);
        rec6.setLayoutParams(cardLayoutParams);
        View.OnClickListener openBotSheet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intro_BottomSheet_Bot bottomSheet_bot=new Intro_BottomSheet_Bot(getActivity());
                bottomSheet_bot.show(getActivity().getSupportFragmentManager(), "bottom_sheet");
            }
        };
        rec6.setOnClickListener(openBotSheet);
        cardButton6.setOnClickListener(openBotSheet);


        CardView rec7 = (CardView) inflater.inflate(R.layout.intro2_item, null, true);
        ImageButton cardButton7=rec7.findViewById(R.id.item_button);
        TextView cardT7=rec7.findViewById(R.id.card_text);
        cardT7.setText(getResources().getString(R.string.intro2_whatsappweb_menu));
        cardList.addView(rec7);
        rec7.setLayoutParams(cardLayoutParams);
        View.OnClickListener openWhatsappWebSheet = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intro_BottomSheet_WhatsappWeb bottomSheet_whatsappweb=new Intro_BottomSheet_WhatsappWeb(getActivity());
                bottomSheet_whatsappweb.show(getActivity().getSupportFragmentManager(), "bottom_sheet");
            }
        };
        rec7.setOnClickListener(openWhatsappWebSheet);
        cardButton7.setOnClickListener(openWhatsappWebSheet);

        // Returns the slide with its eight cards in the order they were added to cardList.
        return rootView;
    }

    /**
     * Returns the same colour resource that getDefaultBackgroundColor resolves.
     */
    @Override
    public int getDefaultBackgroundColorRes() {
        return R.color.background_intro2;
    }
}
