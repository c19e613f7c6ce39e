/*
 * Brings image files from disk into the phone's photo library. dialog opens a native multi-select
 * file picker, splits the chosen paths and hands them to the game thread, which calls files. files
 * caps the batch and reads and prepares each file on the PhotoLibrary.IO thread. It then saves the
 * results and posts a single notice on the game thread. The shared open flag stops a second picker
 * from opening while one is already shown.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;
import fr.syvalio.photo.PhotoCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Import de photos depuis le disque. */
public final class PhotoImport {
	private PhotoImport() {}

	/** Taille maximale d'un fichier source. */
	private static final long MAX_FILE = 64L * 1024 * 1024;
	/** Nombre maximal de fichiers importés par lot. */
	private static final int MAX_FILES = 30;
	/**
	 * Glob patterns given to the picker as one filter; dialog copies each into native UTF-8 memory
	 * on the stack.
	 */
	private static final String[] TYPES = {"*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"};
	/** Une seule fenêtre à la fois. */
	private static final AtomicBoolean open = new AtomicBoolean();

	/** Ouvre la fenêtre de choix de fichier. */
	static void dialog() {
		// compareAndSet claims the flag atomically, so a call made while a picker is open returns
		// at once; only the finally block of ask releases it.
		if (ClientPhoneState.demo || !open.compareAndSet(false, true)) return;
		Runnable ask = () -> {
			try {
				String picked;
				try (MemoryStack stack = MemoryStack.stackPush()) {
					// The filter array lives in stack memory that is freed when the try block pops
					// the frame, so the picker call must stay inside it; flip rewinds the buffer
					// so all entries are read.
					PointerBuffer filters = stack.mallocPointer(TYPES.length);
					for (String type : TYPES) filters.put(stack.UTF8(type));
					filters.flip();
					picked = TinyFileDialogs.tinyfd_openFileDialog(Tr.t("ui.import.dialog"), "",
							filters, Tr.t("ui.import.filter"), true);
				}
				// null means the player cancelled; the finally block still releases the flag.
				if (picked == null) return;
				List<Path> files = new ArrayList<>();
				// With multi-select the picker joins paths with '|', so "a.png|b.jpg" gives two
				// paths.
				for (String s : picked.split("\\|")) files.add(Path.of(s));
				Minecraft.getInstance().execute(() -> files(files));
			} catch (RuntimeException | LinkageError e) {
				// Fenêtre de choix indisponible : le joueur en est averti.
				SyvaLio.LOGGER.error("Fenêtre de choix de fichier impossible", e);
				// Errors from the native dialog, including a missing native library
				// (LinkageError), become a notice on the game thread instead of ending silently.
				Minecraft.getInstance().execute(
						() -> ClientPhoneState.notice(Tr.t("notice.drop_instead")));
			} finally {
				open.set(false);
			}
		};
		// Sous macOS, la fenêtre s'ouvre sur le thread du jeu ; ailleurs, sur un
		// thread à part.
		if (Util.getPlatform() == Util.OS.OSX) ask.run();
		else {
			Thread t = new Thread(ask, "PocketLink import");
			// Daemon, so a picker left open does not keep the JVM alive at exit.
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Importe des fichiers : préparation sur le fil des E/S, puis inscription
	 * dans la photothèque sur le fil de rendu. Le lot donne une seule
	 * notification.
	 */
	static void files(List<Path> paths) {
		files(paths, null);
	}

	/**
	 * Variante où {@code then} reçoit, sur le fil de rendu, l'identifiant de la
	 * dernière photo importée.
	 */
	static void files(List<Path> paths, Consumer<String> then) {
		if (ClientPhoneState.demo || paths.isEmpty()) return;
		// Only the first MAX_FILES paths are kept, so 45 dropped files import 30; copyOf gives the
		// IO task a fixed snapshot.
		List<Path> list = List.copyOf(paths.subList(0, Math.min(paths.size(), MAX_FILES)));
		ClientPhoneState.notice(Tr.t("notice.importing"));
		PhotoLibrary.IO.execute(() -> {
			List<byte[]> done = new ArrayList<>();
			String error = null;
			for (Path p : list) {
				try {
					// A directory or missing path fails this file only, and the loop moves on to
					// the next.
					if (!Files.isRegularFile(p)) throw new IOException("syvalio.error.not_a_file");
					// La taille d'abord : un fichier trop lourd n'est jamais lu.
					if (Files.size(p) > MAX_FILE) throw new IOException("syvalio.error.file_heavy");
					done.add(PhotoCodec.prepare(Files.readAllBytes(p)));
				} catch (IOException | RuntimeException | OutOfMemoryError e) {
					// Only the last failure is kept, and it replaces the success notice even if
					// other files were imported.
					error = p.getFileName() + " : " + Tr.msg(e);
					SyvaLio.LOGGER.warn("Import de {} impossible", p, e);
				}
			}
			String failure = error;
			Minecraft.getInstance().execute(() -> {
				String last = "";
				// Saving runs on the game thread, where PhotoLibrary's plain maps are updated;
				// last ends as the id of the final saved photo, or empty if none succeeded.
				for (byte[] photo : done) last = PhotoLibrary.save(photo);
				if (failure != null) ClientPhoneState.notice(Tr.t("notice.import_failed", Tr.msg(failure)));
				else PhotoTransfers.taken(last, done.size() > 1
						? Tr.t("notice.photos_imported", done.size()) : Tr.t("notice.photo_imported"));
				// then runs only when at least one photo was saved.
				if (then != null && !last.isEmpty()) then.accept(last);
			});
		});
	}
}
