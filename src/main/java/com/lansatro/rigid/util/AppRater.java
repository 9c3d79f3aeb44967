/*
 * Counts app launches in the private "apprater" preferences and offers a rating dialog on every
 * third launch until the user answers or declines. offer() is the entry point called once per
 * launch: it bumps the stored count and, when due, calls showRateDialog(). isGoingToShow() reads
 * the same count to predict whether the next offer() will prompt. A rating of about four stars
 * opens the store page, and a lower one opens an email chooser. Any rating, or the "don't ask"
 * button, stores the dontask flag through dontAsk(), which silences both offer() and
 * isGoingToShow() for good.
 */
package com.lansatro.rigid.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.lansatro.director.R;
import com.lansatro.rigid.RigidApp;

public class AppRater {
    private final static String PREF_NAME = "apprater";
    private final static String LAUNCH_COUNT = "launch_count";
    private final static String FIRST_LAUNCH = "date_firstlaunch";
    private final static String DONT_ASK = "dontask";
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    public static void offer(final Context mContext) {
        final SharedPreferences prefs = mContext.getSharedPreferences(
                PREF_NAME, 0);
        // Once the flag is set, the launch count also stops growing.
        if (prefs.getBoolean(DONT_ASK, false)) return;

        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        editor.putLong(LAUNCH_COUNT, launch_count);
        // Committed before the first-launch check, so the new count is saved even on the launch
        // that never prompts.
        editor.commit();

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        // Zero means no first-launch time is stored yet. Because the prompt sits in the else
        // branch, the launch that records the time never prompts. Trace: launches 1 and 2 do
        // nothing, 3 prompts, then 6, 9 and so on.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(FIRST_LAUNCH, date_firstLaunch);
            editor.commit();
        }

        // Prompt on every LAUNCHES_UNTIL_PROMPT-th launch
        else if (launch_count != 0 && launch_count % LAUNCHES_UNTIL_PROMPT == 0) {

            showRateDialog(mContext, editor);

        }
    }

    /**
     * Predicts without writing anything, so it must run before offer() in a launch. For example, a
     * stored count of 2 gives 3, which returns true.
     */
    public static boolean isGoingToShow() {
        boolean result = false;
        // Uses the app-wide instance instead of a passed context, so RigidApp.sInstance must
        // already be set.
        final SharedPreferences prefs = RigidApp.sInstance.getSharedPreferences(
                PREF_NAME, 0);
        if (prefs.getBoolean(DONT_ASK, false)) return false;

        // Number the next launch will get
        long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        if (launch_count != 0 && launch_count % LAUNCHES_UNTIL_PROMPT == 0) {
            result = true;
        }
        return result;
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.apprater);
        dialog.setTitle(mContext.getString(R.string.plzfeedback));
        final RatingBar bar = (RatingBar) dialog.findViewById(R.id.ratingBar);
        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                // The threshold sits just under 4, so 4.0 opens the store and 3.5 goes to email.
                if(rating>=3.9f){
                    Intent i = new Intent();
                    // A market: URI holding this app's own package name opens its store listing.
                    i.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
                    i.setAction(Intent.ACTION_VIEW);
                    mContext.startActivity(i);
                    Analytics.event("ui","app_rater", "good");
                }else{
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto","feedback@mail.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name));
                    // A chooser lets the user pick a mail app; the subject is the app name.
                    mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.whattodo)));
                    Analytics.event("ui","app_rater", "bad");
                }
                // Any rating ends prompting for good, whichever branch ran.
                dontAsk(mContext);
                dialog.dismiss();
            }
        });
        Button dontAsk = (Button) dialog.findViewById(R.id.dontask);
        dontAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontAsk(mContext);
                Analytics.event("ui","app_rater", "dont_ask");
                dialog.dismiss();
            }
        });
        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Writes the flag with a fresh editor, so the editor passed to showRateDialog is not needed
     * here.
     */
    private static void dontAsk(final Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences(
                PREF_NAME, 0);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DONT_ASK, true);
        editor.commit();

    }
}
