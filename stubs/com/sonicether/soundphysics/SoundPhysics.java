/*
 * Stand-in for Sound Physics Remastered's entry point: processSound gives an OpenAL source the
 * echo of the place it is heard in, through OpenAL's EFX reverb on one shared auxiliary slot. The
 * reverb grows with how closed-in the spot is: the share of solid blocks in a 5x5x5 cube around it.
 */
package com.sonicether.soundphysics;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

public final class SoundPhysics {
    private static int slot;
    private static int effect;

    private SoundPhysics() {}

    public static void processSound(int source, double x, double y, double z, SoundSource category,
                                    ResourceLocation sound, float factor) {
        long context = ALC10.alcGetCurrentContext();
        if (context == 0 || !ALC10.alcIsExtensionPresent(ALC10.alcGetContextsDevice(context), "ALC_EXT_EFX")) return;
        if (slot == 0) {
            slot = EXTEfx.alGenAuxiliaryEffectSlots();
            effect = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(effect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
        }
        float closed = enclosure(x, y, z);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_DECAY_TIME, 0.3f + 4f * closed * factor);
        EXTEfx.alEffectf(effect, EXTEfx.AL_REVERB_GAIN, Math.min(1f, 0.1f + closed));
        EXTEfx.alAuxiliaryEffectSloti(slot, EXTEfx.AL_EFFECTSLOT_EFFECT, effect);
        AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, slot, 0, EXTEfx.AL_FILTER_NULL);
        AL10.alGetError();
    }

    /** The share (0 to 1) of non-air blocks in the 5x5x5 cube around the point. */
    private static float enclosure(double x, double y, double z) {
        Level level = Minecraft.getInstance().level;
        if (level == null) return 0;
        BlockPos c = BlockPos.containing(x, y, z);
        int solid = 0;
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++)
                    if (!level.getBlockState(c.offset(dx, dy, dz)).isAir()) solid++;
        return solid / 125f;
    }
}
