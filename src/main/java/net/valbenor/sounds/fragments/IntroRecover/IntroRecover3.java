/*
 * Final setup slide that asks for two device settings, auto-start and notification access, and
 * finishes the host activity with RESULT_OK when the user confirms. Tapping a checkbox undoes the
 * tap and, if the setting is off, sends the user to the matching settings screen. When the user
 * comes back, onResume reads the system state again, ticks the boxes whose settings are now on,
 * and calls updateOkButton. OK is enabled only while the notification box is ticked, and
 * confirmSetup shows one more warning if auto-start is still off before closing.
 */
package net.valbenor.sounds.fragments.IntroRecover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import app.sounds.Analytics;

import audio.HtmlText;

import autoinit.AutoInitManager;

import com.github.appintro.SlideBackgroundColorHolder;

import ui.dialogs.MessageDialog;

import net.valbenor.sounds.R;

public class IntroRecover3 extends Fragment implements SlideBackgroundColorHolder {

    private View rootView;
    /**
     * Request code for opening the notification listener settings. The granted state is read again
     * in onResume when the user returns.
     */
    private static int notificationRequestCode = 1;
    private Button okButton;
    private CheckBox autoInitCheckBox = null;
    private CompoundButton.OnCheckedChangeListener autoInitChangeListener = null;
    private CheckBox notificationCheckBox;
    private CompoundButton.OnCheckedChangeListener notificationChangeListener = null;
    private ResultListener resultListener;
    /**
     * Counts presses of OK in the auto-start warning. It starts at 0 and is incremented before the
     * check in that handler, so the first press already makes it 1.
     */
    private int skipCount = 0;


    /**
     * Needs both checkboxes, so it may run only after onCreateView. With the notification box
     * ticked it enables OK and reports the auto-start tick to resultListener; otherwise it
     * disables OK and reports nothing.
     */
    private void updateOkButton() {
        if (notificationCheckBox.isChecked()) {
            okButton.setEnabled(true);
            if (resultListener != null)
                resultListener.onAutoInitChanged(autoInitCheckBox.isChecked());

        } else okButton.setEnabled(false);
    }

    private boolean isAutoInitEnabled() {
        return AutoInitManager.getInstance().isAutoStartEnabled(getContext());
    }

    /**
     * Reads the secure setting that lists enabled notification listeners as one string and looks
     * for this app's package name in it. A null setting counts as not enabled.
     */
    private boolean isNotificationListenerEnabled() {
        final String flat = Settings.Secure.getString(getContext().getContentResolver(),
                "enabled_notification_listeners");
        return flat != null && flat.contains(getContext().getPackageName());
    }

    public IntroRecover3() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment IntroRecover3.
     */

    public static IntroRecover3 newInstance() {
        IntroRecover3 fragment = new IntroRecover3();
        return fragment;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return getResources().getColor(android.R.color.white);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {

    }

    @Override
    public int getDefaultBackgroundColorRes() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_intro_recover3, container, false);

        okButton = rootView.findViewById(R.id.buttonok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okButton.isEnabled()) {
                    confirmSetup();
                }
            }
        });


        autoInitCheckBox = rootView.findViewById(R.id.check_autoinit);
        autoInitChangeListener =
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 boolean b) {
                        // Puts the box back to its previous state, so a tap alone does not change
                        // the tick. The tick is set in onResume once the system reports auto-start
                        // as on.
                        autoInitCheckBox.setChecked(!b);

                        // Settings open only while auto-start is off; if it is already on, the tap
                        // is just reverted.
                        if (!isAutoInitEnabled()) {
                            AutoInitManager.getInstance().openAutoStartSettings(getContext());
                        }
                    }
                };
        autoInitCheckBox.setOnCheckedChangeListener(autoInitChangeListener);


        notificationCheckBox = rootView.findViewById(R.id.check_notificationspermission);

        notificationChangeListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same revert as the auto-start box: the tick follows the real permission state,
                // not the tap.
                notificationCheckBox.setChecked(!b);
                if (!isNotificationListenerEnabled()) {
                    String appName = getResources().getString(R.string.app_name);
                    // Passes the app name as both format arguments of the explanation text.
                    String dialogText = String.format(getResources().getString(R.string.notification_permission_explanation), appName, appName);

                    final MessageDialog dialog = new MessageDialog(getContext(), false, null);

                    String icon = "{fa-whatsapp}";
                    dialog.setTitleText(icon);
                    dialog.setMessage(HtmlText.toSpanned(dialogText));
                    dialog.setYesButton(getContext().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the system notification listener settings by their action
                            // string and dismisses the dialog once the activity is started.
                            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                            startActivityForResult(intent, notificationRequestCode);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }

            }
        };

        notificationCheckBox.setOnCheckedChangeListener(notificationChangeListener);


        return rootView;
    }

    /**
     * Ends setup with RESULT_OK and an empty intent. With auto-start ticked, it logs
     * recover_configured_ok and finishes at once. Otherwise it shows a warning whose OK button
     * logs recover_configured_ko_noauto, opens the auto-start settings and, since skipCount
     * reaches 1 on that first press, also finishes the activity.
     */
    public void confirmSetup() {
        // Held in a final local so the dialog's click handler can still use it after this method
        // returns.
        final Context context = getContext();
        if (!autoInitCheckBox.isChecked()) {
            final MessageDialog dialog = new MessageDialog(context);

            String icon = "{fa-exclamation-triangle}";
            dialog.setTitleText(icon);
            String text = context.getString(R.string.autoinit_advice);
            dialog.setMessage(HtmlText.toSpanned(text));
            dialog.setYesButton(context.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("recover_configured_ko_noauto", context);
                    skipCount++;
                    AutoInitManager.getInstance().openAutoStartSettings(context);
                    dialog.dismiss();
                    if (skipCount >= 1) {
                        Intent intent = new Intent();
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
            });
            dialog.setCancelable(false);

            dialog.show();
        } else {
            Analytics.logEvent("recover_configured_ok", context);
            Intent intent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * Register before onResume to hear the auto-start state on the first resume. The listener is
     * called each time updateOkButton runs with the notification box ticked.
     */
    public void setResultListener(ResultListener onAutoinitChangedListener) {
        resultListener = onAutoinitChangedListener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // autoInitCheckBox stays null until onCreateView has run, hence the guard. Boxes are only
        // ever ticked here, never cleared, so a setting later turned off in the system stays
        // ticked on screen.
        if (autoInitCheckBox != null && isAutoInitEnabled()) {

            // The listener is removed while ticking, since it would otherwise revert the tick and
            // reopen the settings screen; it is attached again right after.
            autoInitCheckBox.setOnCheckedChangeListener(null);
            autoInitCheckBox.setChecked(true);
            autoInitCheckBox.setOnCheckedChangeListener(autoInitChangeListener);

        }
        if (isNotificationListenerEnabled()) {

            // Same detach-tick-reattach order as for the auto-start box, for the same reason.
            notificationCheckBox.setOnCheckedChangeListener(null);
            notificationCheckBox.setChecked(true);
            notificationCheckBox.setOnCheckedChangeListener(notificationChangeListener);

        }
        updateOkButton();
    }

    /**
     * Callback that receives the auto-start box state from updateOkButton.
     */
    public interface ResultListener {
        void onAutoInitChanged(boolean value);
    }
}
