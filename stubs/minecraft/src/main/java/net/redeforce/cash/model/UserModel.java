// Stand-in for ForceCash's user: one player's cash.
package net.redeforce.cash.model;

public class UserModel {

	private double cash;

	public double getCash() {
		return cash;
	}

	public void setCash(double cash) {
		this.cash = cash;
	}
}
