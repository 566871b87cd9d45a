package com.fenlerel.inputmethod.latin.personalization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for extracting email accounts from parsing registered accounts.
 */
public class AccountEmails
{
  /**
   * Gets all the registered e-mail accounts, both as full email addresses and user names.
   */
  public static List getAccountEmails(Context context )
  {
    // Holds two strings for each e-mail account: the full address, then the part before the first
    // "@".
    List strings = new ArrayList();

    Account[] accounts = findAccounts(context);
    // Accounts whose names are not e-mail addresses are skipped; duplicate entries are not
    // removed.
    for (Account account : accounts)
    {
      String accountName = account.name;

      // check whether it's a valid email. e-mail accounts are used to connect numerous services, but
      // here, we only want e-mails
      if (Patterns.EMAIL_ADDRESS.matcher(accountName).matches())
      {
        strings.add(accountName);
        // also add the username
        strings.add(accountName.split("@")[0]);
      }
    }

    return strings;
  }

  private static Account[] findAccounts(Context context)
  {
    AccountManager manager = AccountManager.get(context);
    // Returns all accounts visible to this app, of any type; the caller keeps only those named by
    // an e-mail address.
    return manager.getAccounts();
  }

}
