/*
 * Places the music's OpenAL source at the camera position on every call, and on every EVERY-th
 * call asks Sound Physics Remastered to process that source. The mod is reached only through
 * reflection, so it remains optional. The looked-up Method is cached. Any reflective or linkage
 * failure sets broken for good, logs once, and stops all further work, including the position
 * updates.
 */
package fr.syvalio.client.music;

import fr.syvalio.SyvaLio;
import fr.syvalio.compat.Compat;

import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.lwjgl.openal.AL10;

/**
 * Sound Physics Remastered : la musique partagée résonne dans le monde. On
 * déplace la source OpenAL sur la position de la caméra et on demande au mod
 * son calcul d'écho, appelé par réflexion pour qu'il reste une dépendance
 * optionnelle.
 */
public final class SoundPhysicsCompat {

    /**
     * Evaluated once, when the class is initialised. It is false if the mod list does not exist
     * yet.
     */
    public static final boolean LOADED = ModList.get() != null
            && ModList.get().isLoaded("sound_physics_remastered");

    static final ResourceLocation SOUND = SyvaLio.id("music");
    /** Nombre d'appels entre deux recalculs d'écho. */
    static final int EVERY = 10;

    /**
     * Cached after the first successful lookup.
     */
    private static Method process;
    private static boolean broken;
    /**
     * Starts at 0, so on the first call --wait gives -1 and processing runs at once; after that it
     * runs on every 10th call.
     */
    private static int wait;

    private SoundPhysicsCompat() {}

    static void tick(int al) {
        // A source id of 0 is treated as no source.
        if (!Compat.SOUND_PHYSICS.client() || broken || al == 0) return;
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Until the camera is initialised, even the position update is skipped.
        if (!cam.isInitialized()) return;
        Vec3 p = cam.getPosition();
        AL10.alSource3f(al, AL10.AL_POSITION, (float) p.x, (float) p.y, (float) p.z);
        if (--wait > 0) return;
        wait = EVERY;
        try {
            if (process == null) {
                Class<?> sp = Class.forName("com.sonicether.soundphysics.SoundPhysics");
                process = sp.getMethod("processSound", int.class, double.class,
                        double.class, double.class, SoundSource.class,
                        ResourceLocation.class, float.class);
            }
            // Static method, so the target is null. The call passes the camera position, the
            // MASTER category, the SOUND id and a factor of 1.0f.
            process.invoke(null, al, p.x, p.y, p.z, SoundSource.MASTER, SOUND, 1.0f);
        } catch (ReflectiveOperationException | LinkageError e) {
            broken = true;
            SyvaLio.LOGGER.warn("Sound Physics Remastered : compatibilité musique désactivée ({})",
                    e.toString());
        }
    }
}
