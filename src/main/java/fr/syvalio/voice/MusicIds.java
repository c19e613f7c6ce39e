/*
 * Holds the music constants and channel id rule shared by client and server, so both sides agree
 * without voice API classes.
 */
package fr.syvalio.voice;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Constantes *partagées* (client + serveur) pour le canal de musique audio — classe neutre,
 *  sans aucun import voicechatapi, sûre à charger des deux côtés. */
public final class MusicIds {
    /** Catégorie de volume des tablettes (pas les voix). */
    public static final String CATEGORY = "syvalio_music";
    /** Portée en blocs de la musique de tablette. */
    public static final float DISTANCE = 24f;

    private MusicIds() {}

    /** Identifiant déterministe du canal de musique d'un joueur (client et serveur s'accordent). */
    public static UUID channel(UUID player) {
        // A name-based UUID of a fixed prefix plus the player id: the same player always yields
        // the same channel id on both sides.
        return UUID.nameUUIDFromBytes(("syvalio:music:" + player).getBytes(StandardCharsets.UTF_8));
    }
}
