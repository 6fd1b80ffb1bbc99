// Stand-in for AspectEconomy's currency type: only the currency kinds that are called.
package aspect.economy.api.currency;

public interface Currency {

	enum Type {
		CASH, TOKENS
	}
}
