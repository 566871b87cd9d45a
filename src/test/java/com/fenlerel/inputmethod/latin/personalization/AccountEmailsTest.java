/*
 * Checks that only an account whose name is an email address contributes. It gives the address
 * followed by its local part before the @, while the account with a plain name adds nothing.
 */
package com.fenlerel.inputmethod.latin.personalization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountEmailsTest {

    @Test
    public void onlyEmailAccountsGiveAddressAndUserName() {
        Context context = RuntimeEnvironment.getApplication();
        // The two accounts differ in type as well as in name.
        shadowOf(AccountManager.get(context)).addAccount(new Account("jane.doe@example.com", "com.google"));
        shadowOf(AccountManager.get(context)).addAccount(new Account("janedoe", "com.twitter"));

        assertEquals(Arrays.asList("jane.doe@example.com", "jane.doe"),
                AccountEmails.getAccountEmails(context));
    }
}
