/*
 * Provides the shared frame for the intro bottom sheets. It inflates a common base layout, places
 * the subclass layout named by getLayoutRes inside its sheet_content area, and wires a collapse
 * arrow. When the dialog is shown, it stores the dialog and stretches the sheet to full height in
 * the expanded state, and the arrow later uses that stored dialog to hide the sheet. Cancelling
 * the sheet reapplies immersive system UI flags with the navigation bar hidden to the activity
 * window.
 */
package net.valbenor.sounds.fragments.Intro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import net.valbenor.sounds.R;

public abstract class Intro_BottomSheet extends BottomSheetDialogFragment {

    /**
     * Set by the Context constructor. Subclasses pass it to Analytics.logEvent.
     */
    protected Context context;
    protected View baseView;
    /**
     * The subclass layout inside the base view. Subclasses can use it once super.onCreateView has
     * run.
     */
    protected View contentView;
    
    /**
     * Assigned only in the show listener, so the collapse arrow can hide the sheet only after the
     * dialog has been shown.
     */
    private BottomSheetDialog bottomSheetDialog;
    
    public Intro_BottomSheet(){
        context=getActivity();
    }
    
    /**
     * Returns the top edge of the window's visible frame, which expandSheet adds to the screen
     * height.
     */
    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }
    
    private int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
    
    private void resetSystemUi() {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    
    private void hideSheet(BottomSheetDialog sheetDialog) {
        FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_HIDDEN);
    }
    
    /**
     * Sets the sheet height to the screen height plus the visible frame top, then expands the
     * sheet. For example, 2200 px plus a top of 80 px gives a 2280 px sheet.
     */
    private void expandSheet(BottomSheetDialog sheetDialog) {
        FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getScreenHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight + getStatusBarHeight();
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
    
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after the base cancel handling and restores immersive sticky mode with the
        // navigation bar hidden.
        resetSystemUi();
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The dialog reference and the expansion are set up in the show listener, once the dialog
        // and its sheet view are on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                bottomSheetDialog = (BottomSheetDialog) dialog;
                expandSheet(bottomSheetDialog);
            }
        });
        return dialog;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        baseView = inflater.inflate(R.layout.fragment_intro2_bottomsheet_base, container, false);
        LinearLayout contentLayout;
        // Makes the base view fill its parent, whatever size the base layout declares for its
        // root.
        ViewGroup.LayoutParams baseParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baseView.setLayoutParams(baseParams);
        contentLayout = baseView.findViewById(R.id.sheet_content);
        contentView = inflater.inflate(getLayoutRes(), container, false);
        contentLayout.addView(contentView);
        
        View collapse = baseView.findViewById(R.id.arrow_collapse);
        
        collapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet(bottomSheetDialog);
            }
        });
        
        return baseView;
    }
    
    /**
     * Subclasses call this from their own Context constructors.
     */
    public Intro_BottomSheet(Context context) {
        this.context = context;
    }
    
    /**
     * Each subclass returns the layout that is inflated into sheet_content.
     */
    protected abstract int getLayoutRes();
    
    
}
