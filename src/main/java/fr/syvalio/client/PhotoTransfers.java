/*
 * Moves photos between players in chunks, driven from the game thread. For downloads, want queues
 * ids and tick sends one request at a time. The reply comes as PhotoPart chunks assembled in
 * parts, or as one whole PhotoData. A stall or bad chunk puts the id on a retry delay. For
 * uploads, wanted reads a requested photo and queues it, and tick sends one chunk per call from
 * the head of the queue. A completed download is checked on PhotoLibrary.IO before it is saved and
 * marked as received.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;
import fr.syvalio.PocketConfig;
import fr.syvalio.network.Packets;
import fr.syvalio.photo.PhotoCodec;
import fr.syvalio.server.PhotoStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** Transferts de photos par morceaux : entrants, sortants, et leur statut. */
public final class PhotoTransfers {
	private PhotoTransfers() {}

	/** Plus que ce délai sans morceau : la demande en cours échoue. */
	private static final long TIMEOUT_MS = 20_000;
	/** Attente avant de redemander une photo en échec. */
	private static final long RETRY_MS = 10_000;
	/** Tics entre deux demandes. */
	private static final int REQUEST_TICKS = 10;

	/**
	 * Ids waiting for a request, kept in insertion order and without duplicates.
	 */
	private static final Set<String> queue = new LinkedHashSet<>();
	/**
	 * Per id, the time in milliseconds before which want ignores it after a failure.
	 */
	private static final Map<String, Long> later = new HashMap<>();
	/** Motif du dernier échec, par photo. */
	private static final Map<String, String> reasons = new HashMap<>();
	/**
	 * Id being downloaded, or null when no request is pending; parts, next, total and lastActivity
	 * belong to it.
	 */
	private static String current;
	private static ByteArrayOutputStream parts;
	/**
	 * Index of the next expected chunk; chunks must arrive in order.
	 */
	private static int next;
	/**
	 * Chunk count announced by the sender; 0 until the first chunk arrives.
	 */
	private static int total;
	private static long lastActivity;
	/**
	 * Ticks left before another request may be sent.
	 */
	private static int cooldown;
	/** Photo à envoyer à un autre joueur, morceau par morceau. */
	private record Upload(UUID to, String id, byte[] bytes, int[] index) {}
	private static final Deque<Upload> uploads = new ArrayDeque<>();

	/** Nombre de photos reçues par le réseau. */
	static int received;

	static void reset() {
		queue.clear();
		later.clear();
		reasons.clear();
		uploads.clear();
		current = null;
		parts = null;
	}

	/** Retient une photo à rapatrier, dédupliquée. */
	static void want(String id) {
		// Ids already pending, stored, deleted or still within their retry delay are not queued.
		if (ClientPhoneState.demo || !PhotoStore.isValidId(id) || id.equals(current)) return;
		if (PhotoLibrary.has(id) || PhotoLibrary.isDeleted(id)) return;
		Long t = later.get(id);
		if (t != null && System.currentTimeMillis() < t) return;
		queue.add(id);
	}

	/** Libellé d'une photo absente : supprimée, progression ou motif d'échec. */
	static String status(String id) {
		if (PhotoLibrary.isDeleted(id)) return Tr.t("notice.deleted");
		// Integer percentage of chunks received, so 3 of 8 chunks shows "37 %".
		if (id.equals(current) && total > 0) return (100 * next / total) + " %";
		return reasons.getOrDefault(id, "…");
	}

	// ---- Boucle du tic : demandes espacées, un morceau envoyé par tic --------

	static void tick() {
		long now = System.currentTimeMillis();
		// No chunk for TIMEOUT_MS: the download is dropped and can be retried RETRY_MS later.
		if (current != null && now - lastActivity > TIMEOUT_MS) fail(current, Tr.t("photo.waiting"));
		if (cooldown > 0) cooldown--;
		if (current == null && cooldown == 0 && !queue.isEmpty()) {
			// Takes the oldest queued id and checks it again, since it may have been saved or
			// deleted after it was queued.
			String id = queue.iterator().next();
			queue.remove(id);
			if (!PhotoLibrary.has(id) && !PhotoLibrary.isDeleted(id)) {
				current = id;
				parts = new ByteArrayOutputStream();
				total = 0;
				next = 0;
				lastActivity = now;
				// Keeps requests at least REQUEST_TICKS ticks apart.
				cooldown = REQUEST_TICKS;
				Net.send(new Packets.RequestPhoto(id));
			}
		}
		// Un morceau par tic pour l'envoi en tête de file.
		Upload u = uploads.peek();
		if (u != null) {
			// Sends chunk i and then advances; a 65 000-byte photo takes three ticks and leaves
			// the queue after the third.
			int i = u.index[0]++;
			int n = chunks(u.bytes);
			Net.send(new Packets.PhotoChunk(u.to, u.id, i, n, chunk(u.bytes, i)));
			if (u.index[0] >= n) uploads.poll();
		}
	}

	private static void fail(String id, String reason) {
		// Records when a retry is allowed and why; the pending download is cleared only if it is
		// the failing id.
		later.put(id, System.currentTimeMillis() + RETRY_MS);
		reasons.put(id, reason);
		if (id.equals(current)) {
			current = null;
			parts = null;
		}
	}

	static void unavailable(Packets.PhotoUnavailable p) {
		if (p.id().equals(current)) fail(p.id(), Tr.msg(p.reason()));
	}

	static void part(Packets.PhotoPart p) {
		if (!p.id().equals(current)) return;
		// The larger of the photo and GIF limits, because the type is not known until all the
		// bytes are in.
		int max = Math.max(PocketConfig.maxPhotoBytes(), PocketConfig.maxGifBytes());
		// Refused when a chunk is out of order, has a non-positive or changed total, or would push
		// the size past max; for example, if next is 2 and chunk 3 arrives, the download fails.
		if (p.index() != next || p.total() <= 0 || (total != 0 && p.total() != total)
				|| parts.size() + p.data().length > max) {
			fail(current, Tr.t("notice.photo_refused"));
			return;
		}
		total = p.total();
		next++;
		lastActivity = System.currentTimeMillis();
		parts.writeBytes(p.data());
		if (next < total) return;
		// Photo entière : vérifiée sur le fil d'E/S avant d'entrer dans la
		// photothèque.
		String id = current;
		byte[] bytes = parts.toByteArray();
		current = null;
		parts = null;
		PhotoLibrary.IO.execute(() -> {
			try {
				PhotoCodec.checkReceived(id, bytes);
				Minecraft.getInstance().execute(() -> {
					reasons.remove(id);
					// Marked as received only when saveAs stored a new id, while received counts
					// every verified photo.
					if (PhotoLibrary.saveAs(id, bytes)) PhotoLibrary.markReceived(id);
					received++;
				});
			} catch (IOException e) {
				SyvaLio.LOGGER.warn("Photo {} refusée : {}", id, e.getMessage());
				Minecraft.getInstance().execute(() -> fail(id, Tr.t("notice.photo_refused")));
			}
		});
	}

	static void data(Packets.PhotoData p) {
		// Photo servie d'un bloc : la demande en cours pour elle est close.
		if (p.id().equals(current)) {
			current = null;
			parts = null;
		}
		// Stored without the chunk-path checks; saveAs still refuses invalid or existing ids.
		PhotoLibrary.saveAs(p.id(), p.data());
		if (p.imported()) taken(p.id(), Tr.t("notice.photo_imported"));
	}

	/** Retient la dernière photo prise et affiche la notification. */
	static void taken(String id, String notice) {
		ClientPhoneState.lastTakenPhoto = id;
		ClientPhoneState.notice(notice);
	}

	// ---- Découpage en morceaux de 30 000 octets ------------------------------

	static int chunks(byte[] bytes) {
		// Ceiling division: 30 000 bytes is one chunk, 30 001 is two, and an empty array gives
		// zero.
		return (bytes.length + 30000 - 1) / 30000;
	}

	static byte[] chunk(byte[] bytes, int i) {
		// The last chunk is shorter; for 65 000 bytes, chunk 2 covers bytes 60 000 to 65 000.
		return Arrays.copyOfRange(bytes, i * 30000, Math.min(bytes.length, (i + 1) * 30000));
	}

	static void wanted(Packets.PhotoWanted p) {
		// Photo absente ou file pleine : le demandeur est prévenu.
		if (!PhotoLibrary.has(p.id()) || uploads.size() >= 32) {
			Net.send(new Packets.PhotoGone(p.to(), p.id()));
			return;
		}
		// The read finishes on the IO thread, and the upload is queued back on the game thread,
		// where tick drains the deque.
		PhotoLibrary.read(p.id(), bytes -> Minecraft.getInstance().execute(() -> {
			if (bytes == null || bytes.length == 0) Net.send(new Packets.PhotoGone(p.to(), p.id()));
			else uploads.add(new Upload(p.to(), p.id(), bytes, new int[1]));
		}));
	}

	// ---- Envoi et impression -------------------------------------------------

	/** Prépare une photo à l'envoi ; {@code then} reçoit l'identifiant de la version envoyée. */
	static void prepare(String id, Consumer<String> then) {
		if (ClientPhoneState.demo) return;
		if (!PhotoLibrary.has(id)) {
			ClientPhoneState.notice(Tr.t("notice.photo_not_received"));
			return;
		}
		PhotoLibrary.read(id, bytes -> {
			try {
				if (bytes == null) throw new IOException("syvalio.error.unreadable_file");
				// Photo fixe assez légère : envoyée telle quelle ; sinon préparée.
				boolean ready = !PhotoCodec.isGif(bytes) && bytes.length <= PocketConfig.maxPhotoBytes();
				byte[] out = ready ? bytes : PhotoCodec.prepare(bytes);
				Minecraft.getInstance().execute(() -> then.accept(PhotoLibrary.save(out)));
			} catch (IOException | OutOfMemoryError e) {
				Minecraft.getInstance().execute(() -> ClientPhoneState.notice(Tr.t("notice.send_failed", Tr.msg(e))));
			}
		});
	}

	/** Envoie au serveur une version réduite de la photo pour l'impression. */
	static void print(String id, int kind) {
		PhotoLibrary.read(id, bytes -> {
			try {
				if (bytes == null) throw new IOException("syvalio.error.unreadable_file");
				// The print copy is re-encoded through decode and encode, and its id comes from
				// its own bytes, not from the library id.
				byte[] small = PhotoCodec.encode(PhotoCodec.decode(bytes, 640), 640, 600000);
				String sent = PhotoCodec.idOf(small);
				int n = chunks(small);
				Minecraft.getInstance().execute(() -> {
					// Every chunk is sent at once on the game thread, unlike uploads, which send
					// one per tick.
					for (int i = 0; i < n; i++) Net.send(new Packets.PrintChunk(kind, sent, i, n, chunk(small, i)));
				});
			} catch (IOException e) {
				Minecraft.getInstance().execute(() -> ClientPhoneState.notice(Tr.t("notice.print_failed", Tr.msg(e))));
			}
		});
	}
}
