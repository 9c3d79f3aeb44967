package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' account chooser, called by google-api-client-android's
 * GoogleAccountCredential.newChooseAccountIntent. It hands over to the platform's own account
 * chooser, which takes the same arguments and answers the picked name under
 * AccountManager.KEY_ACCOUNT_NAME as Play services does.
 */
public final class AccountPicker {

    public static Intent newChooseAccountIntent(Account selectedAccount,
            ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
            boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures,
            Bundle addAccountOptions) {
        // Needs API level 14 or later, where the platform chooser was added.
        return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts,
                allowableAccountTypes, alwaysPromptForAccount, descriptionOverrideText,
                addAccountAuthTokenType, addAccountRequiredFeatures, addAccountOptions);
    }
}
