// Stand-in for NextCash's account: one owner's balance.
package com.nextplugins.cash.api.model.account;

public class Account {

	private double balance;

	public double getBalance() {
		return balance;
	}

	public void withdrawAmount(double amount) {
		balance -= amount;
	}

	public void depositAmount(double amount) {
		balance += amount;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}
}
