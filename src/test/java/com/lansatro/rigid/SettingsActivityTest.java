/*
 * Drives the settings screen by tapping preference rows found by key, then checks what each tap
 * changes. The slow-device and background-lock toggles flip static flags on RigidApp and are kept
 * in the default shared preferences, as is the save-on-close toggle. The accounts row opens a
 * dialog with its no-accounts view, the tutorial row starts IntroTutorial, and the debug and
 * clean-data rows are disabled. The first test assumes both static flags start false.
 */
package com.lansatro.rigid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lansatro.director.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the row of the preference with this key, as a user does in the list. */
    private static void tap(SettingsActivity settings, String key) {
        // Searches the adapter for the row by key instead of using a fixed position, since headers
        // and other rows set the positions. An unknown key fails with an AssertionError. The click
        // passes a null view, so only the position and item id identify the row.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void togglesChangeTheAppSettingsAndAreKept() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(RigidApp.sLowQuality);
        assertFalse(RigidApp.sBkgLockDefault);

        // Each tap toggles the preference once; the flag on RigidApp changes at once, without
        // restarting the activity.
        tap(settings, "slow_device");
        assertTrue(RigidApp.sLowQuality);
        tap(settings, "bkg_locked_by_default");
        assertTrue(RigidApp.sBkgLockDefault);
        tap(settings, "save_on_close");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean("save_on_close", false));

        // A second tap on slow_device turns it back off, while the earlier bkg_locked_by_default
        // value stays stored as true.
        tap(settings, "slow_device");
        assertFalse(RigidApp.sLowQuality);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean("bkg_locked_by_default", false));
    }

    @Test
    public void accountsShowNoAccountsWhenNobodyIsLoggedIn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "accounts");
        // The latest alert dialog is the one the accounts row opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.no_accs).isShown());
        // With no account listed, the no-accounts view shows and the Facebook sign-in button is
        // hidden.
        assertFalse(dialog.findViewById(R.id.fbAuthButton).isShown());
    }

    @Test
    public void tutorialOpensTheIntroAndDebugScreensStayClosed() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "tutorial");
        assertEquals(IntroTutorial.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Both rows are checked through findPreference rather than by tapping, since a disabled
        // row would not react to a tap anyway.
        assertFalse(settings.findPreference("debug").isEnabled());
        assertFalse(settings.findPreference("clean_data").isEnabled());
    }
}
