/*
 * Tracks chunked photo transfers keyed by recipient, with at most one in progress for each
 * recipient. begin claims the recipient's slot. accept checks each chunk in order against the
 * expected index, the declared total and a size limit chosen on the first chunk. The transfer is
 * dropped after its last chunk, on any bad chunk, on cancel, or through forget when either side
 * leaves. Callers pass the current time in as now, and the map lives in the instance.
 */
package fr.syvalio.server;

import fr.syvalio.photo.PhotoCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Suit, pour chaque destinataire, au plus un transfert de photo en cours, envoye par morceaux. */
public final class PhotoRelay {

    /** Inactivite au-dela de laquelle un transfert en cours ne bloque plus un nouveau transfert. */
    static final long IDLE_MS = 15_000;

    /** Inactivite au-dela de laquelle le meme transfert peut etre relance. */
    static final long RESTART_MS = 3_000;

    /**
     * next is the chunk index expected next. total stays -1 until chunk 0 sets it. bytes sums
     * every received chunk, limit is the size cap chosen from chunk 0, and last is the time of the
     * last activity.
     */
    private static final class Transfer {
        final UUID source;
        final String id;
        int next;
        int total = -1;
        long bytes;
        long limit;
        long last;

        Transfer(UUID source, String id, long now) {
            this.source = source;
            this.id = id;
            this.last = now;
        }
    }

    private final Map<UUID, Transfer> byRecipient = new HashMap<>();

    /** Ouvre un transfert vers ce destinataire ; refuse si un transfert recent y est encore en cours. */
    public boolean begin(UUID to, UUID source, String id, long now) {
        Transfer old = byRecipient.get(to);
        // A different photo is refused while the old transfer was active less than 15 seconds ago.
        // The same id can restart after 3 seconds, which throws away the progress made so far.
        if (old != null && now - old.last < (old.id.equals(id) ? RESTART_MS : IDLE_MS))
            return false;
        byRecipient.put(to, new Transfer(source, id, now));
        return true;
    }

    /** Accepte un morceau. La limite de taille est fixee au premier morceau, selon qu'il s'agit d'un GIF ou non. */
    public boolean accept(UUID source, UUID to, String id, int index, int total, byte[] data, long now, int maxPhoto, int maxGif) {
        Transfer transfer = byRecipient.get(to);
        if (transfer == null || !transfer.source.equals(source) || !transfer.id.equals(id))
            return false;

        // Les morceaux doivent arriver dans l'ordre, non vides et de taille bornee.
        boolean ok = index == transfer.next && data.length > 0 && data.length <= PhotoStore.CHUNK_BYTES;

        // total and limit are set only when chunk 0 passes the checks above; if it fails, limit
        // stays 0 and the transfer is dropped just below.
        if (ok && index == 0) {
            transfer.total = total;
            transfer.limit = PhotoCodec.isGif(data) ? maxGif : maxPhoto;
        }

        transfer.bytes += data.length;
        // Example: total 3 with a limit of 50000 and chunks of 20000 bytes; after the third chunk
        // bytes is 60000, over the limit, so the whole transfer is dropped.
        ok = ok && total == transfer.total && index < total && transfer.bytes <= transfer.limit;

        if (!ok) {
            byRecipient.remove(to);
            return false;
        }

        transfer.next++;
        transfer.last = now;
        // The transfer is complete once next reaches total, and the recipient's slot is then
        // freed.
        if (transfer.next == total)
            byRecipient.remove(to);
        return true;
    }

    public boolean cancel(UUID source, UUID to, String id) {
        Transfer transfer = byRecipient.get(to);
        if (transfer == null || !transfer.source.equals(source) || !transfer.id.equals(id))
            return false;
        byRecipient.remove(to);
        return true;
    }

    /** A la deconnexion, abandonne les transferts vers et depuis ce joueur. */
    public void forget(UUID player) {
        byRecipient.remove(player);
        // Also drops every transfer this player was sending to others.
        byRecipient.values().removeIf(transfer -> transfer.source.equals(player));
    }

    public void clear() {
        byRecipient.clear();
    }
}
