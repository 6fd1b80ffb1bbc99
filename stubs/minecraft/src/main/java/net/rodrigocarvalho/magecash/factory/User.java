// Stand-in for MageCash's user: one player's cash.
package net.rodrigocarvalho.magecash.factory;

public class User {

	private double cash;

	public double getCash() {
		return cash;
	}

	public void setCash(double cash) {
		this.cash = cash;
	}
}
