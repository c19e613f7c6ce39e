/*
 * The public entry point of the submarine integration. Each bridge call first checks available(),
 * then runs DeepSeasBridge inside a try. Any RuntimeException or LinkageError sets the static
 * broken flag, after which every call returns a neutral value (null, "" or 0). The warning is
 * logged only on the first failure. isBarometer, limit and suited use registry ids only, so they
 * never touch the bridge and keep working when broken is set.
 */
package fr.syvalio.compat;

import fr.syvalio.SyvaLio;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Deep Seas (create_submarine) pour le Pocket Link.
 *
 * Il n'y a aucune importation de Deep Seas ici : les appels passent par
 * DeepSeasBridge, et la moindre erreur (API absente ou changée) désactive
 * l'intégration au lieu de la laisser remonter.
 */
public final class DeepSeasCompat {

    public static final String MODID = "create_submarine";
    /**
     * Compared with the block's registry key, so no class from the mod is needed.
     */
    public static final ResourceLocation BAROMETER =
            ResourceLocation.fromNamespaceAndPath(MODID, "barometer");

    /** La limite du plongeur en mètres. */
    public static final int DIVER_LIMIT = 120;
    /** La limite avec le scaphandre complet. */
    public static final int SUIT_LIMIT = 280;

    /**
     * Never reset once set.
     */
    private static boolean broken;

    private DeepSeasCompat() {}

    /** Un relevé du barométrique et de l'état du sous-marin. */
    public record Reading(int depth, int crush, int cracks, boolean breached, boolean pressurized, String name) {}

    /**
     * Requires the server-side config as well; broken() reports the case where the integration is
     * still wanted but has been disabled.
     */
    public static boolean available() { return Compat.DEEP_SEAS.server() && !broken; }

    /** Intégration voulue mais désactivée après une erreur. */
    public static boolean broken() { return Compat.DEEP_SEAS.server() && broken; }

    private static void fail(Throwable e) {
        // Only the first failure is logged.
        if (!broken) SyvaLio.LOGGER.warn(
                "Pocket Link: this version of Deep Seas is not supported, the Submarine app is off", e);
        broken = true;
    }

    public static boolean isBarometer(BlockState state) {
        // If the mod is absent, no block has this key, so the result is false.
        return BAROMETER.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    public static UUID submarineAt(ServerLevel level, BlockPos pos) {
        if (!available()) return null;
        try { return DeepSeasBridge.submarineAt(level, pos); }
        catch (RuntimeException | LinkageError e) { fail(e); return null; }
    }

    public static Reading read(ServerLevel level, BlockPos barometer, UUID sub) {
        // Only this method guards against a null level.
        if (!available() || level == null) return null;
        try { return DeepSeasBridge.read(level, barometer, sub); }
        catch (RuntimeException | LinkageError e) { fail(e); return null; }
    }

    public static String barometerName(ServerLevel level, BlockPos barometer) {
        if (!available()) return "";
        try { return DeepSeasBridge.barometerName(level, barometer); }
        catch (RuntimeException | LinkageError e) { fail(e); return ""; }
    }

    /** La profondeur du joueur, en mètres. */
    public static int depth(ServerPlayer p) {
        if (!available()) return 0;
        // Math.round rounds halves up (12.5 becomes 13) and returns a long, which is then cast to
        // int.
        try { return (int) Math.round(DeepSeasBridge.depth(p)); }
        catch (RuntimeException | LinkageError e) { fail(e); return 0; }
    }

    /** La limite du joueur selon son équipement. */
    public static int limit(ServerPlayer p) {
        // A full suit gives 280 metres; anything less gives 120.
        return suited(p) ? SUIT_LIMIT : DIVER_LIMIT;
    }

    public static boolean suited(ServerPlayer p) {
        // All four slots must match: the helmet and boots from the "create" namespace, and the
        // chestplate and leggings from this mod's namespace.
        return is(p.getItemBySlot(EquipmentSlot.HEAD), "create", "copper_diving_helmet")
                && is(p.getItemBySlot(EquipmentSlot.CHEST), MODID, "diving_chestplate")
                && is(p.getItemBySlot(EquipmentSlot.LEGS), MODID, "diving_leggings")
                && is(p.getItemBySlot(EquipmentSlot.FEET), "create", "copper_diving_boots");
    }

    private static boolean is(ItemStack stack, String ns, String path) {
        Item item = stack.getItem();
        // An empty stack never matches. Comparing registry ids avoids referring to the items'
        // classes.
        return !stack.isEmpty()
                && ResourceLocation.fromNamespaceAndPath(ns, path)
                        .equals(BuiltInRegistries.ITEM.getKey(item));
    }
}
