/*
 * Returns the accounts whose type equals LoginActivityNew.getAccountType(), which may be an empty
 * array.
 */
package com.pelverix.account;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.pelverix.activity.LoginActivityNew;

/**
 * 系统账户（AccountManager）中本应用的账户
 */
public class AccountUtil {

	public static Account[] getAccounts(AccountManager accountManager) {
		return accountManager.getAccountsByType(LoginActivityNew.getAccountType());
	}
}
