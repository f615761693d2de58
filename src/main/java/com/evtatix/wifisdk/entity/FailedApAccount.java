/*
 * Keeps one ApAccount in a list behind a lazily created shared instance; setInfo replaces the
 * entry and setInfoNULL empties the list.
 */
package com.evtatix.wifisdk.entity;

import java.util.ArrayList;
import java.util.List;

public class FailedApAccount {
	/**
	 * 单例模式 （懒汉单例模式）
	 */
	private static FailedApAccount failedApAccount = null;

	/**
	 * The first call creates the shared instance, but the public constructor still allows separate
	 * ones.
	 */
	public static FailedApAccount getInstance() {
		if (failedApAccount == null) {
			failedApAccount = new FailedApAccount();
		}
		return failedApAccount;
	}

	List<ApAccount> list;

	public FailedApAccount() {
		list = new ArrayList<ApAccount>();
	}

	/**
	 * @return the apAccount
	 */
	public List<ApAccount> getList() {
		return list;
	}

	public int getSize() {
		return list.size();
	}

	/**
	 * Clears the list before adding, so it leaves exactly one entry.
	 */
	public void setInfo(ApAccount apAccount) {

		if (list.size() > 0) {
			list.clear();
			list.remove(ApAccount.class);
		}
		list.add(apAccount);
	}

	public void setInfoNULL() {
		list.clear();
	}
}
