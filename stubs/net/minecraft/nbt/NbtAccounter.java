/* Stand-in for Minecraft's NbtAccounter: a byte budget for reading NBT. */
package net.minecraft.nbt;

/**
 * Counts bytes only, unlike Minecraft's NbtAccounter, which also limits nesting depth.
 */
public class NbtAccounter {
    private final long quota;
    private long used;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new IllegalStateException("NBT too big: " + used + " bytes, limit " + quota);
    }
}
