package com.norterel.util.item;

import com.norterel.util.Verify;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * A player head wearing a skin texture. The texture is given as the skin's URL, its hash, the
 * textures JSON, or the encoded textures value as the game keeps it.
 */
public class CustomSkull {
    private static final String TEXTURE_URL = "http://textures.minecraft.net/texture/";

    public ItemStack getSkull(String texture, String name, List<String> lore, boolean includeLore, int customModelData) {
        ItemBuilder builder = new ItemBuilder(Verify.find("SKULL_ITEM", "PLAYER_HEAD")).setDurability(3).setName(name).setCustomData(customModelData);
        if (includeLore) {
            builder.setLore(lore);
        }
        ItemStack skull = builder.toItemStack();
        String value = value(texture);
        // the head's owner profile, in the item's NBT as the game stores it
        skull.getTags().put("SkullOwner", Map.of(
                "Id", UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString(),
                "Properties", Map.of("textures", Collections.singletonList(Map.of("Value", value)))));
        return skull;
    }

    /** The encoded textures value for a texture in any of the accepted forms. */
    private static String value(String texture) {
        String json = texture;
        if (texture.matches("[0-9A-Fa-f]{60,}")) {
            json = "{\"textures\":{\"SKIN\":{\"url\":\"" + TEXTURE_URL + texture + "\"}}}";
        } else if (texture.startsWith("http://") || texture.startsWith("https://")) {
            json = "{\"textures\":{\"SKIN\":{\"url\":\"" + texture + "\"}}}";
        } else if (!texture.contains("{")) {
            return texture;
        }
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
