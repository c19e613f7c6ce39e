/* Stand-in for Minecraft's SoundEvent: a sound named by id (the sound manager plays it by that id). */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float fixedRange;

    private SoundEvent(ResourceLocation location, float fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, -1f);
    }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) {
        return new SoundEvent(location, range);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** The distance at which the sound is heard for a given volume (16 blocks per unit of volume unless fixed). */
    public float getRange(float volume) {
        return fixedRange >= 0 ? fixedRange : volume > 1f ? 16f * volume : 16f;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
