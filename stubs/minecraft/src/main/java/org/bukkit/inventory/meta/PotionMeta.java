// Stand-in for the Bukkit API's PotionMeta (1.12 era): the base potion of a potion item.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionData;

public interface PotionMeta extends ItemMeta {

    PotionData getBasePotionData();

    void setBasePotionData(PotionData data);
}
