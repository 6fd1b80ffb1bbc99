// Stand-in for the Bukkit API's PotionType (1.12 era): the base potions, and whether each can be extended or upgraded.
package org.bukkit.potion;

public enum PotionType {
    UNCRAFTABLE(false, false), WATER(false, false), MUNDANE(false, false), THICK(false, false), AWKWARD(false, false),
    NIGHT_VISION(true, false), INVISIBILITY(true, false), JUMP(true, true), FIRE_RESISTANCE(true, false), SPEED(true, true),
    SLOWNESS(true, false), WATER_BREATHING(true, false), INSTANT_HEAL(false, true), INSTANT_DAMAGE(false, true),
    POISON(true, true), REGEN(true, true), STRENGTH(true, true), WEAKNESS(true, false), LUCK(false, false);

    private final boolean extendable, upgradeable;

    PotionType(boolean extendable, boolean upgradeable) {
        this.extendable = extendable;
        this.upgradeable = upgradeable;
    }

    public boolean isExtendable() {
        return extendable;
    }

    public boolean isUpgradeable() {
        return upgradeable;
    }
}
