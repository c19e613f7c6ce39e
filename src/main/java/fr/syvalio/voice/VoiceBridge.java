/*
 * Lets mod code reach voice features without depending on Simple Voice Chat. A single Impl is
 * stored in a volatile field by install, and each static method reads it once into a local. With
 * no Impl, or one that is not ready, every call does nothing or returns false. Only availability
 * checks go further and also ask the compat flag.
 */
package fr.syvalio.voice;

import fr.syvalio.compat.Compat;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Pont sans dépendance vers le groupe voix (simple-voice-chat, optionnel).
 * L'implémentation SVC s'enregistre via {@link #install} ; s'il est absent, tout reste inerte.
 */
public final class VoiceBridge {

    /**
     * Contract that the voice plugin provides. The music methods default to no-ops, so an
     * implementation may leave them out.
     */
    public interface Impl {
        boolean ready();
        /** Le joueur a SVC installé, connecté et non désactivé. */
        boolean canJoin(ServerPlayer player);
        /** Crée (si besoin) le groupe de ce call sous le nom donné et y met le joueur. */
        void join(UUID call, ServerPlayer player, String name);
        /** Remet le joueur dans son groupe d'origine (ou aucun) en sortant du groupe d'appel. */
        void disconnect(ServerPlayer player);
        /**
         * Diffusion de musique : un paquet opus venant du joueur est renvoyé sur un canal audio
         * porté autour de l'émetteur, à tous sauf à lui-même.
         */
        default void music(ServerPlayer player, byte[] opus) {}
        /** Coupe la musique de ce joueur (flush du canal). */
        default void musicStop(ServerPlayer player) {}
    }

    /**
     * Volatile so that a value installed on one thread is seen by callers on server threads.
     */
    private static volatile Impl impl;

    private VoiceBridge() {
    }

    public static void install(Impl implementation) {
        impl = implementation;
    }

    public static boolean available() {
        Impl i = impl;
        // Available only when an Impl is installed, it reports ready, and the compat flag says the
        // voice mod is present on the server.
        return i != null && i.ready() && Compat.VOICECHAT.server();
    }

    public static boolean canJoin(ServerPlayer player) {
        Impl i = impl;
        // Short-circuits on the same checks as available(), applied to the local, so the Impl's own
        // check runs only when voice is usable.
        return i != null && i.ready() && Compat.VOICECHAT.server() && i.canJoin(player);
    }

    public static void join(UUID call, ServerPlayer player, String name) {
        Impl i = impl;
        // Unlike available and canJoin, this and the methods below only require a ready Impl; the
        // compat flag is not consulted.
        if (i != null && i.ready()) i.join(call, player, name);
    }

    public static void music(ServerPlayer player, byte[] opus) {
        Impl i = impl;
        if (i != null && i.ready()) i.music(player, opus);
    }

    public static void musicStop(ServerPlayer player) {
        Impl i = impl;
        if (i != null && i.ready()) i.musicStop(player);
    }

    public static void disconnect(ServerPlayer player) {
        Impl i = impl;
        if (i != null && i.ready()) i.disconnect(player);
    }
}
