/*
 * Screen offering the no-ads purchase. Pressing the confirm button first asks NoAdsBilling whether
 * the item is already owned; if it is, the screen thanks the user and requests an app review, and
 * if not it starts the purchase. Once ownership is confirmed on either path, ads are switched off
 * in AdsConfig.adsEnabled and in the "admob" preference, and a message appears whose OK button closes
 * the screen. fromMenu comes from the "frommenu" extra and is passed to every analytics call.
 */
package net.valbenor.sounds.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.noads.billing.NoAdsBilling;

import app.sounds.Analytics;

import audio.AdsConfig;
import audio.AppInfo;
import audio.HtmlText;

import ui.dialogs.MessageDialog;

import net.valbenor.sounds.R;

public class CoffeeActivity extends AppCompatActivity
{
    /**
     * Defaults to true when the intent lacks the extra or is null.
     */
    boolean fromMenu = true;

    void closeActivity()
    {
        finish();
    }

    /**
     * OK dismisses the dialog and then finishes the activity, so each message shown is the last
     * step on this screen.
     */
    public void showMessage(String title, String message)
    {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(title);
        dialog.setMessage(HtmlText.toSpanned(message));
        dialog.setYesButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                closeActivity();
            }
        });
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coffee);

        findViewById(R.id.confirm_coffee_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Have we bought it before?
                final Context context = CoffeeActivity.this;
                // A fresh NoAdsBilling is created for each press, and the purchase path creates
                // another one for purchaseNoAds.
                NoAdsBilling billing = new NoAdsBilling(context);

                billing.restoreNoAds(new NoAdsBilling.OwnershipCallback() {
                    @Override
                    public void onOwnershipResult(boolean isOwned) {
                        // Already purchased!
                        if (isOwned) {
                            String thanksMessage = String.format(getResources().getString(R.string.alreadyPurchased), AppInfo.getAppName(context));
                            final String title = getResources().getString(R.string.alreadyPurchasedtitle);
                            final String message = thanksMessage;

                            // Posting to the main looper keeps the dialog on the UI thread
                            // whatever thread delivers the callback; the ad settings below change
                            // right after posting, not after the dialog closes.
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showMessage(title, message);
                                }
                            });

                            Analytics.logPurchaseAlreadyDone(fromMenu, CoffeeActivity.this);
                            MainActivity.requestAppReview(CoffeeActivity.this);
                            AdsConfig.adsEnabled = false;
                            SharedPreferences preferences = getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // The static AdsConfig.adsEnabled flag covers the running process, while
                            // the "admob" preference keeps the choice stored.
                            editor.putBoolean("admob", false);
                            editor.apply();
                        }
                        else {
                            new NoAdsBilling(CoffeeActivity.this).purchaseNoAds(CoffeeActivity.this, new NoAdsBilling.OwnershipCallback() {
                                @Override
                                public void onOwnershipResult(boolean isOwned) {
                                    // A purchase that does not end owned leaves the screen and the
                                    // ad settings as they are, with no message.
                                    if (!isOwned) {
                                        return;
                                    }
                                    String thanksMessage = String.format(getResources().getString(R.string.thanksforPurchase), AppInfo.getAppName(context));
                                    final String message = thanksMessage;
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showMessage("{fa-coffee} Yay!", message);
                                        }
                                    });

                                    Analytics.logPurchaseDone(fromMenu, CoffeeActivity.this);
                                    AdsConfig.adsEnabled = false;
                                    SharedPreferences preferences = getSharedPreferences("net.valbenor.sounds", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("admob", false);
                                    editor.apply();
                                }
                            });
                        }
                    }
                });
                // Logged on every press, whatever ownership or purchase outcome follows.
                Analytics.logDonationAttempt(fromMenu, CoffeeActivity.this);
            }
        });

        findViewById(R.id.arrowback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoffeeActivity.this.closeActivity();
            }
        });

        Intent intent = getIntent();
        if (intent != null)
        {
            // Read at the end of onCreate, before any click can be handled, so the listeners above
            // always see the final value.
            this.fromMenu = intent.getBooleanExtra("frommenu", true);
        }

        Analytics.logPurchaseShown(this.fromMenu, this);
    }
}
