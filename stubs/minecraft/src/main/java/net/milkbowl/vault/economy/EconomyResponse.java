// Stand-in for Vault's answer to a withdrawal or deposit.
package net.milkbowl.vault.economy;

public class EconomyResponse {
}
