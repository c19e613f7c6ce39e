/*
 * Keeps the current player's photos as files in a per-player folder and mirrors them in memory.
 * open scans the folder once per player, orders the files by modification time and reloads the
 * lists of deleted and received ids. publish then exposes the ids newest first. Saves, reads and
 * deletions update the maps at once on the calling thread and leave the disk work to the single IO
 * thread, which runs tasks in the order they were submitted. A failed save is rolled back on the
 * game thread.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;
import fr.syvalio.photo.PhotoCodec;
import fr.syvalio.server.PhotoStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/** Photothèque du téléphone : un dossier par joueur. */
public final class PhotoLibrary {
	private PhotoLibrary() {}

	/** Son propre fil : le tic de jeu n'attend pas le disque. */
	public static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
		Thread t = new Thread(task, "PocketLink photos");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Deleted ids, one per line, appended on each delete.
	 */
	private static final String DELETED = "supprimees.txt";
	/** Liste des photos reçues d'autres joueurs. */
	private static final String RECEIVED = "recues.txt";
	/** Identifiants des photos reçues d'autres joueurs. */
	private static final Set<String> received = new HashSet<>();
	/**
	 * Player whose folder is loaded; null until the first open, and compared on each later call.
	 */
	private static UUID owner;
	private static Path folder;
	/** Fichier par photo conservée, du plus ancien au plus récent. */
	private static final Map<String, Path> files = new LinkedHashMap<>();
	private static final Set<String> deleted = new HashSet<>();

	/** Ne relit le disque qu'au changement de joueur. */
	static void open() {
		UUID me = Minecraft.getInstance().getUser().getProfileId();
		// Same player: the maps already match the disk, so only the list is published again.
		if (me.equals(owner)) {
			publish();
			return;
		}
		owner = me;
		folder = ClientPaths.photos().resolve(me.toString());
		// The previous player's state is dropped before the new folder is read.
		files.clear();
		deleted.clear();
		received.clear();
		try {
			Files.createDirectories(folder);
			// Seuls les fichiers au nom d'identifiant valide et d'extension connue
			// sont retenus.
			List<Path> found = new ArrayList<>();
			try (Stream<Path> paths = Files.list(folder)) {
				// A file needs a valid id as its name and a png, jpg or gif extension, so a
				// leftover "<id>.tmp" from an interrupted write is skipped.
				paths.filter(file -> PhotoStore.isValidId(stem(file))
								&& file.getFileName().toString().matches(".*\\.(png|jpg|gif)"))
						.forEach(found::add);
			}
			// Sorting by last-modified time makes the LinkedHashMap's insertion order run from
			// oldest to newest.
			found.sort(Comparator.comparingLong(file -> file.toFile().lastModified()));
			for (Path p : found) files.put(stem(p), p);
			Path list = folder.resolve(DELETED);
			if (Files.exists(list)) deleted.addAll(Files.readAllLines(list, StandardCharsets.UTF_8));
			Path got = folder.resolve(RECEIVED);
			if (Files.exists(got)) received.addAll(Files.readAllLines(got, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Dossier illisible : on garde ce qui a pu être lu.
			SyvaLio.LOGGER.error("Dossier des photos illisible : {}", folder, e);
		}
		// Also reached after a read error, and then it publishes whatever was loaded.
		publish();
	}

	/** L'identifiant est le nom de fichier, sans l'extension. */
	private static String stem(Path p) {
		String n = p.getFileName().toString();
		// Cuts at the last dot, so "a.b.png" gives "a.b" and a name with no dot is returned whole.
		int dot = n.lastIndexOf('.');
		return dot < 0 ? n : n.substring(0, dot);
	}

	/** Publie la liste des photos, la plus récente en tête. */
	private static void publish() {
		if (ClientPhoneState.demo) return;
		List<String> ids = new ArrayList<>(files.keySet());
		// files iterates oldest first, so reversing puts the newest photo at index 0.
		Collections.reverse(ids);
		ClientPhoneState.photos = ids;
	}

	/** Dossier du joueur courant. */
	static Path folder() { return folder; }

	static boolean has(String id) { return files.containsKey(id); }

	static Path file(String id) { return files.get(id); }

	static boolean isReceived(String id) { return received.contains(id); }

	/** Retient, aussi sur le disque, qu'une photo est arrivée d'un autre joueur. */
	static void markReceived(String id) {
		// A false result from add means the id is already recorded, so each id is appended at most
		// once per load; nothing happens before a folder is open.
		if (folder == null || !received.add(id)) return;
		Path list = folder.resolve(RECEIVED);
		IO.execute(() -> {
			try {
				Files.writeString(list, id + "\n", StandardCharsets.UTF_8,
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				SyvaLio.LOGGER.warn("Liste des photos reçues non enregistrée", e);
			}
		});
	}

	static boolean isDeleted(String id) { return deleted.contains(id); }

	/** Vrai si la photo est un GIF. */
	static boolean isGif(String id) {
		Path p = files.get(id);
		return p != null && p.getFileName().toString().endsWith(".gif");
	}

	/** Enregistre une photo sous l'identifiant tiré de ses octets. */
	static String save(byte[] bytes) {
		// An id already present makes saveAs refuse the bytes, and the existing photo stays.
		String id = PhotoCodec.idOf(bytes);
		saveAs(id, bytes);
		return id;
	}

	/**
	 * Enregistre une photo sous l'identifiant donné ; faux si l'identifiant est
	 * invalide ou déjà présent.
	 */
	static boolean saveAs(String id, byte[] bytes) {
		// Loads the folder lazily on first use so folder is set below.
		if (folder == null) open();
		if (!PhotoStore.isValidId(id) || files.containsKey(id)) return false;
		Path file = folder.resolve(id + "." + PhotoCodec.extension(bytes));
		// La photothèque d'abord, l'écriture ensuite sur le fil d'E/S.
		files.put(id, file);
		publish();
		IO.execute(() -> {
			try {
				Files.createDirectories(file.getParent());
				// Fichier temporaire puis renommage : pas de photo à moitié écrite.
				Path tmp = file.resolveSibling(id + ".tmp");
				Files.write(tmp, bytes);
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				SyvaLio.LOGGER.error("Photo {} non enregistrée", id, e);
				// Undoes the early insert on the game thread, so the list no longer shows a photo
				// that has no file.
				Minecraft.getInstance().execute(() -> {
					files.remove(id);
					publish();
					ClientPhoneState.notice(Tr.t("notice.photo_not_saved", Tr.msg(e)));
				});
			}
		});
		return true;
	}

	/** Octets d'une photo, lus sur le fil d'E/S. */
	static void read(String id, Consumer<byte[]> then) {
		// The path is looked up on the caller's thread; an unknown id reaches then as null.
		Path file = files.get(id);
		IO.execute(() -> {
			byte[] bytes = null;
			try {
				if (file != null) bytes = Files.readAllBytes(file);
			} catch (IOException e) {
				SyvaLio.LOGGER.warn("Photo {} illisible", id, e);
			}
			// then runs on the IO thread and gets null for a missing or unreadable file; callers
			// switch to the game thread themselves.
			then.accept(bytes);
		});
	}

	/** Supprime une photo et retient sa suppression. */
	static void delete(String id) {
		// Removing first makes a second delete of the same id do nothing.
		Path file = files.remove(id);
		if (file == null) return;
		// Remembered so that PhotoTransfers.want and tick never fetch this id again.
		deleted.add(id);
		publish();
		// La photo quitte aussi le cache.
		PhotoCache.drop(id);
		Path list = folder.resolve(DELETED);
		IO.execute(() -> {
			try {
				Files.deleteIfExists(file);
				Files.writeString(list, id + "\n", StandardCharsets.UTF_8,
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				SyvaLio.LOGGER.error("Photo {} non supprimée", id, e);
			}
		});
	}
}
