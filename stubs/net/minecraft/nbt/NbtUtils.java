/* Stand-in for Minecraft's NbtUtils: UUIDs as four-int arrays, block states read from a palette entry. */
package net.minecraft.nbt;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    public static ArrayTag createUUID(UUID id) {
        long hi = id.getMostSignificantBits();
        long lo = id.getLeastSignificantBits();
        return new ArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public static UUID loadUUID(Tag tag) {
        int[] a = tag instanceof ArrayTag t ? t.getAsIntArray() : new int[0];
        if (a.length != 4) throw new IllegalArgumentException("Expected a UUID as 4 ints, got " + a.length);
        long hi = ((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL);
        long lo = ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL);
        return new UUID(hi, lo);
    }

    /** The default state of the block named by "Name"; the registry's default block when unknown. Properties are not applied. */
    public static BlockState readBlockState(HolderLookup.RegistryLookup<Block> blocks, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Block block = blocks.getValue(id);
        return block.defaultBlockState();
    }
}
