package com.norterel.util.item;

import com.norterel.util.item.impl.ItemFlagUtil;

import java.util.Collections;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Adds item flags by name: "*" adds every flag this server has; a name the server lacks is skipped.
 */
public class FlagAPI {

    public static void setupFlags(ItemMeta meta, String flag) {
        for (String name : flag.equals("*") ? ItemFlagUtil.getAll() : Collections.singletonList(flag)) {
            for (ItemFlag itemFlag : ItemFlag.values()) {
                if (itemFlag.name().equals(name)) {
                    meta.addItemFlags(itemFlag);
                }
            }
        }
    }
}
