/* Stand-in for Minecraft's SoundType: the sound group of a block (volume and pitch, by name). */
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1F, 1F);
    public static final SoundType METAL = new SoundType("metal", 1F, 1.5F);

    private final String name;
    private final float volume;
    private final float pitch;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return name;
    }
}
