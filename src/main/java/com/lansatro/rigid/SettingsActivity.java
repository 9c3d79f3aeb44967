/*
 * Builds the app's settings screen from the preferences XML and wires each entry to an action. Two
 * checkbox-style entries copy their new value into static fields on RigidApp through
 * onPreferenceChange. The other entries open an accounts dialog, delete and reload custom content,
 * or start the tutorial and admin activities. An analytics session is opened in onStart and closed
 * in onStop, so it spans the time the screen is visible.
 */
package com.lansatro.rigid;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.widget.LoginButton;
import com.lansatro.director.R;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.share.fb.FacebookLoginFragment;
import com.lansatro.rigid.test.Adminka;
import com.lansatro.rigid.util.Analytics;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

    /**
     * Each lookup below expects its key to exist in R.xml.prefs; a missing key makes
     * findPreference return null and the following call throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        
        // The cast requires the "slow_device" entry to be declared as a CheckBoxPreference in the
        // XML.
        CheckBoxPreference slowPref = (CheckBoxPreference)findPreference("slow_device");
        slowPref.setOnPreferenceChangeListener(this);
        // Both keys share this activity as their change listener, and onPreferenceChange tells
        // them apart by key.
        findPreference("bkg_locked_by_default").setOnPreferenceChangeListener(this);
        
        Preference accountsPref = findPreference("accounts");
        accountsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAccountsDialog();
                return true;
            }
        });
        
        // The click handler deletes custom content first and then reloads the manifest, so the
        // reload reflects the deletion.
        Preference cleanData = findPreference("clean_data");
        cleanData.setEnabled(false);
        cleanData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Manifest.deleteAllCustoms();
                Manifest.getInstance().loadAll();
                return true;
            }
        });
        
        Preference tut = findPreference("tutorial");
        tut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(SettingsActivity.this, IntroTutorial.class);
                startActivity(i);
                return true;
            }
        });


        // The listener is attached before the entry is disabled; the order of these two calls does
        // not affect which listener is set.
        Preference debug = findPreference("debug");
        debug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(SettingsActivity.this, Adminka.class);
                startActivity(i);
                return true;
            }
        });
        debug.setEnabled(false);
        
    }

    /**
     * Returning true accepts every change, so the framework also saves the new value; keys other
     * than the two handled ones are accepted without side effects.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object val) {
        if (pref.getKey().equals("slow_device")){
            // The value is cast to Boolean, so this key must come from a preference that reports
            // Boolean values, or the cast throws ClassCastException.
            RigidApp.sLowQuality = (Boolean)val;
        } else if (pref.getKey().equals("bkg_locked_by_default")) {
            RigidApp.sBkgLockDefault = (Boolean)val;
        }
        return true;
    }

    
    /**
     * Shows a dialog holding either the Facebook login button, when already logged in, or a "no
     * accounts" message otherwise, never both.
     */
    private void showAccountsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.accounts);
        View view = LayoutInflater.from(this).inflate(R.layout.accounts_settings, null);
        final LoginButton fbLogin = (LoginButton)view.findViewById(R.id.fbAuthButton);
        final TextView noAccs = (TextView)view.findViewById(R.id.no_accs);
        boolean fbEnabled = FacebookLoginFragment.isLoggedIn();
        
        builder.setView(view);

        // The dialog is created before the log-out listener is set because the listener captures
        // it to dismiss it.
        final AlertDialog dialog = builder.create();
        fbLogin.onLogOutListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                
            }
        };

        // Both visibilities come from the single logged-in check made when the dialog opens; they
        // are not updated while it stays open.
        noAccs.setVisibility(fbEnabled ? View.GONE : View.VISIBLE);
        fbLogin.setVisibility(fbEnabled ?  View.VISIBLE : View.GONE );
        
        dialog.show();
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startSession(this);
    };
    
    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    };
}
