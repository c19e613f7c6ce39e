/*
 * Stand-in for Pufferfish's Skills' client mod: its categories (kept in the private field
 * screenData, which other mods read) and its skills screen. The host grants experience with
 * getInstance().addExperience(category, amount).
 *
 * World-file section "skills" (read at first use):
 * { "categories": [ {"id": "puffish_skills:combat", "title": "Combat", "position": 0, "level_limit": 20,
 *                    "icon": {"item": "minecraft:iron_sword"} | {"texture": "ns:textures/x.png"} | {"effect": "minecraft:speed"},
 *                    "experience": true, "level": 3, "xp": 40, "xp_base": 100, "xp_step": 50,
 *                    "points_left": 2, "earned": 5} ] }
 * Without categories there is no instance (the mod has nothing to show).
 */
package net.puffish.skillsmod.client;

import static host.WorldFile.integer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.puffish.skillsmod.client.config.ClientCategoryConfig;
import net.puffish.skillsmod.client.config.ClientIconConfig;
import net.puffish.skillsmod.client.data.ClientCategoryData;
import net.puffish.skillsmod.client.data.ClientSkillScreenData;
import net.puffish.skillsmod.client.gui.SkillsScreen;

public final class SkillsClientMod {
    private static SkillsClientMod instance;
    private static boolean loaded;

    private final ClientSkillScreenData screenData = new ClientSkillScreenData();

    private SkillsClientMod() {}

    public static synchronized SkillsClientMod getInstance() {
        if (!loaded) {
            loaded = true;
            JsonObject json = host.WorldFile.section("skills");
            if (json.has("categories")) {
                instance = new SkillsClientMod();
                for (JsonElement e : json.getAsJsonArray("categories")) instance.screenData.putCategory(category(e.getAsJsonObject()));
            }
        }
        return instance;
    }

    private static ClientCategoryData category(JsonObject c) {
        ResourceLocation id = ResourceLocation.parse(c.get("id").getAsString());
        ClientIconConfig icon = null;
        JsonObject i = c.has("icon") ? c.getAsJsonObject("icon") : new JsonObject();
        if (i.has("item")) {
            icon = new ClientIconConfig.ItemIconConfig(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(i.get("item").getAsString()))));
        } else if (i.has("texture")) {
            icon = new ClientIconConfig.TextureIconConfig(ResourceLocation.parse(i.get("texture").getAsString()));
        } else if (i.has("effect")) {
            icon = new ClientIconConfig.EffectIconConfig(BuiltInRegistries.MOB_EFFECT.get(ResourceLocation.parse(i.get("effect").getAsString())));
        }
        ClientCategoryConfig config = new ClientCategoryConfig(id,
                Component.literal(c.has("title") ? c.get("title").getAsString() : id.getPath()), icon,
                integer(c, "position", 0), integer(c, "level_limit", 0));
        return new ClientCategoryData(config, !c.has("experience") || c.get("experience").getAsBoolean(),
                integer(c, "xp_base", 100), integer(c, "xp_step", 50), integer(c, "level", 0), integer(c, "xp", 0),
                integer(c, "points_left", 0), integer(c, "earned", 0));
    }

    /** Opens the skills screen, on the category when one is given. */
    public void openScreen(Optional<ResourceLocation> category) {
        Minecraft.getInstance().setScreen(new SkillsScreen(screenData, category.orElse(null)));
    }

    /** Host hook: the local player gains experience in the category; false when there is no such category. */
    public boolean addExperience(ResourceLocation category, int amount) {
        ClientCategoryData data = screenData.getCategory(category);
        if (data != null) data.addExperience(amount);
        return data != null;
    }
}
