/*
 * Reads the tablet's link mode and owner from its CUSTOM_DATA tag, and requests mode changes. tag
 * fetches that data, and mode and ownerName interpret it. sendMode builds the ModeSwitchPacket
 * named in PACKET by reflection and sends it to the server, so this class holds no compile-time
 * reference to it.
 */
package fr.syvalio.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Optional integration with Private Link: reads the mode and owner it stores in the tablet's
 * CUSTOM_DATA component, and asks the server for a mode change through its packet, built by
 * reflection so that the dependency stays optional.
 */
public final class PrivateLinkCompat {
    public static final int NORMAL = 0, PRIVATE = 1, TEAM = 2;

    private static final String MODE_KEY = "privatelink_mode";
    private static final String OWNER_KEY = "privatelink_owner";
    private static final String OWNER_NAME_KEY = "privatelink_owner_name";
    private static final String PACKET = "fr.unstellary.privatelink.network.ModeSwitchPacket";

    private static final int TARGET_HELD = 1; // ModeSwitchPacket.TARGET_HELD

    private PrivateLinkCompat() {
    }

    public static boolean isLoaded() {
        return Compat.PRIVATE_LINK.on();
    }

    private static CompoundTag tag(ItemStack tablet) {
        // An empty stack or one without CUSTOM_DATA yields null, which both readers treat as no
        // settings.
        CustomData data = tablet.isEmpty() ? null : tablet.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag();
    }

    public static int mode(ItemStack tablet) {
        CompoundTag tag = tag(tablet);
        // A missing key reads as 0, which is NORMAL.
        int mode = tag == null ? NORMAL : tag.getInt(MODE_KEY);
        // Any stored value other than 1 or 2, such as 7 or -1, is read as NORMAL.
        return mode == PRIVATE || mode == TEAM ? mode : NORMAL;
    }

    /** The owner's name kept by Private Link, "?" if it is unknown, empty if there is no owner at all. */
    public static String ownerName(ItemStack tablet) {
        CompoundTag tag = tag(tablet);
        // Whether there is an owner depends on the UUID entry alone, not on the stored name.
        if (tag == null || !tag.hasUUID(OWNER_KEY)) return "";
        String name = tag.getString(OWNER_NAME_KEY);
        // An owner UUID with no stored name gives "?".
        return name.isEmpty() ? "?" : name;
    }

    /**
     * Asks the server to switch the held tablet to the given mode (0 normal, 1 private, 2 team).
     * Returns false if Private Link's packet class is missing or unusable.
     */
    public static boolean sendMode(int mode) {
        try {
            // The class is looked up on every call through this class's own loader.
            Object packet = Class.forName(PACKET)
                    .getConstructor(BlockPos.class, int.class, int.class)
                    .newInstance(BlockPos.ZERO, mode, TARGET_HELD);
            // If the created object is not a CustomPacketPayload, this cast throws, and the catch
            // below turns that into false.
            PacketDistributor.sendToServer((CustomPacketPayload) packet);
            return true;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            return false;
        }
    }
}
