/* Stand-in for Minecraft's AbstractSoundInstance: the common fields of a sound instance. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source) {
        this.location = event.getLocation();
        this.source = source;
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public float getVolume() {
        // Volume and pitch come back exactly as set; Minecraft's instance multiplies them by the
        // resolved sound's sampled values.
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }
}
