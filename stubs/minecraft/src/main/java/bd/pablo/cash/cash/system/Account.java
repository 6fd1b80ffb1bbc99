// Stand-in for the HardGold (pablo cash) account: one player's gold.
package bd.pablo.cash.cash.system;

public class Account {

	private long gold;

	public long getGold() {
		return gold;
	}

	public void setGold(long gold) {
		this.gold = gold;
	}
}
