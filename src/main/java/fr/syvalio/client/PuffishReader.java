/*
 * Copies category data from SkillsMod's client singleton into slots supplied by the caller, and
 * can open SkillsMod's own screen. data() reaches the private screenData field by reflection, and
 * the Field is looked up once and kept. read sorts the categories by their configured position and
 * overwrites the slots in that order. When SkillsMod has no client instance, read fills nothing
 * and open does nothing.
 */
package fr.syvalio.client;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.puffish.skillsmod.client.SkillsClientMod;
import net.puffish.skillsmod.client.config.ClientCategoryConfig;
import net.puffish.skillsmod.client.config.ClientIconConfig;
import net.puffish.skillsmod.client.data.ClientCategoryData;
import net.puffish.skillsmod.client.data.ClientSkillScreenData;

/**
 * Reads the SkillsMod data straight from its own client singleton. The
 * private field is reached by reflection and fetched once.
 */
final class PuffishReader {
    /**
     * Null until the first lookup succeeds, then reused on every call.
     */
    private static Field screenData;

    private PuffishReader() {}

    private static ClientSkillScreenData data() throws ReflectiveOperationException {
        SkillsClientMod mod = SkillsClientMod.getInstance();
        // With no SkillsMod instance this returns null, and read then reports 0 slots in use.
        if (mod == null) return null;
        if (screenData == null) {
            // If the field cannot be found, the reflection exception propagates out through read
            // to its caller.
            Field f = SkillsClientMod.class.getDeclaredField("screenData");
            f.setAccessible(true);
            screenData = f;
        }
        return (ClientSkillScreenData) screenData.get(mod);
    }

    /**
     * Fills the given slots, sorted by category position, and returns how
     * many are in use.
     */
    static int read(SkillsData.Category[] out) throws ReflectiveOperationException {
        ClientSkillScreenData d = data();
        if (d == null) return 0;
        List<ClientCategoryData> cats = new ArrayList<>();
        d.streamCategories().forEach(cats::add);
        // Categories are sorted in ascending order of their configured position.
        cats.sort(Comparator.comparingInt(c -> c.getConfig().position()));

        // Only as many slots are filled as there are both slots and categories: with 5 slots and 7
        // categories the last 2 are dropped, and any slots past n are left as they were.
        int n = Math.min(out.length, cats.size());
        for (int i = 0; i < n; i++) {
            ClientCategoryData c = cats.get(i);
            ClientCategoryConfig cfg = c.getConfig();
            // Slots are reused between calls, so every field is written again, and the icons are
            // reset to null first so that an old icon can't remain beside a new one.
            SkillsData.Category o = out[i];
            o.id = cfg.id();
            o.title = cfg.title().getString();
            // Level and experience are only read for categories with experience.
            o.hasXp = c.hasExperience();
            o.level = c.hasExperience() ? c.getCurrentLevel() : 0;
            o.levelLimit = cfg.levelLimit();
            o.xp = c.hasExperience() ? c.getCurrentExperience() : 0;
            o.xpNeeded = c.hasExperience() ? c.getRequiredExperience() : 0;
            o.pointsLeft = c.getPointsLeft();
            o.earned = c.getEarnedPoints();
            o.iconItem = null;
            o.iconTexture = null;
            o.iconSprite = null;
            ClientIconConfig ic = cfg.icon();
            if (ic instanceof ClientIconConfig.ItemIconConfig iic) {
                o.iconItem = iic.item();
            } else if (ic instanceof ClientIconConfig.TextureIconConfig tic) {
                o.iconTexture = tic.texture();
            } else if (ic instanceof ClientIconConfig.EffectIconConfig eic) {
                // Mob effects are drawn as a sprite from the vanilla mob effect textures.
                o.iconSprite = Minecraft.getInstance().getMobEffectTextures()
                        .get(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(eic.effect()));
            }
        }
        return n;
    }

    /** Opens the SkillsMod screen, on the given category if there is one. */
    static void open(ResourceLocation category) {
        SkillsClientMod mod = SkillsClientMod.getInstance();
        // A null category becomes an empty Optional.
        if (mod != null) mod.openScreen(Optional.ofNullable(category));
    }
}
