// Stand-in for the Bukkit API's PotionData: a base potion type, extended or upgraded (never both).
package org.bukkit.potion;

public final class PotionData {
    private final PotionType type;
    private final boolean upgraded;

    public PotionData(PotionType type, boolean extended, boolean upgraded) {
        if (type == null || extended && (upgraded || !type.isExtendable()) || upgraded && !type.isUpgradeable()) {
            throw new IllegalArgumentException("Potion " + type + " cannot be extended=" + extended + " upgraded=" + upgraded);
        }
        this.type = type;
        this.upgraded = upgraded;
    }

    public PotionType getType() {
        return type;
    }

    public boolean isUpgraded() {
        return upgraded;
    }
}
