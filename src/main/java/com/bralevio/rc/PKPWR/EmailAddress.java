package com.bralevio.rc.PKPWR;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class EmailAddress {
	// The name of the first device account that is a valid email address, else "".
	public static String getEmail(Context context) {
		try {
			for( Account account : AccountManager.get(context).getAccounts() )
				if( Utils.isEmailValid(account.name) )
					return account.name;
		} catch( Exception e ) {}
		return "";
	}
}
