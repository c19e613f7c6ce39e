/*
 * Keeps the list of screenshot image files, newest first, and a bounded set of thumbnail textures
 * for them. refresh and thumb do the disk work on the IO executor and post their results back
 * through Minecraft.execute, so listed and the thumbnail maps only change on the game thread.
 * THUMBS is in access order, and put drops the least recently used entries past MAX_THUMBS. Files
 * that fail to decode stay in BROKEN and are not retried until clear.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.platform.NativeImage;

import fr.syvalio.SyvaLio;
import fr.syvalio.photo.PhotoCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/// The screenshot library, read straight out of the game's `screenshots`
/// folder. Only the listing lives here ; the pixels are a thumbnail texture
/// each, loaded on demand and kept in a small least-recently-used set.
final class Screenshots {

	/// Thumbnails are decoded and scaled to this side.
	private static final int THUMB_SIDE = 240;
	/// A live texture per thumbnail ; beyond this many, the least recently
	/// used ones are released.
	private static final int MAX_THUMBS = 48;
	private static final int MAX_LISTED = 300;

	private static volatile List<Path> listed = List.of();
	private static volatile boolean listing;

	private record Thumb(PhotoCache.Entry entry, DynamicTexture texture) {}
	private static final LinkedHashMap<Path, Thumb> THUMBS = new LinkedHashMap<>(16, 0.75f, true);
	private static final Set<Path> LOADING = new HashSet<>();
	private static final Set<Path> BROKEN = new HashSet<>();
	/**
	 * Only grows, even across clear, so every registered texture gets a new location.
	 */
	private static int counter;

	private Screenshots() {}

	static Path folder() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots");
	}

	/// Newest first.
	static List<Path> list() {
		return listed;
	}

	static boolean isListing() {
		return listing;
	}

	/// Lists the folder off the render thread, then publishes the result on it.
	static void refresh() {
		// The flag lets one listing be in flight at a time; it is cleared only when the result is
		// published.
		if (listing)
			return;
		listing = true;
		PhotoLibrary.IO.execute(() -> {
			List<Path> out = new ArrayList<>();
			Path dir = folder();
			if (Files.isDirectory(dir)) {
				try (Stream<Path> s = Files.list(dir)) {
					s.filter(p -> {
						String n = p.getFileName().toString().toLowerCase();
						return Files.isRegularFile(p) && (n.endsWith(".png")
								|| n.endsWith(".jpg") || n.endsWith(".jpeg"));
					}).forEach(out::add);
				} catch (IOException e) {
					SyvaLio.LOGGER.warn("Dossier des captures illisible", e);
				}
			}
			// Times are read once per file before sorting, so the comparator never touches the
			// disk. An unreadable time counts as 0 and sorts last.
			Map<Path, Long> time = new LinkedHashMap<>();
			for (Path p : out)
				try {
					time.put(p, Files.getLastModifiedTime(p).toMillis());
				} catch (IOException e) {
					time.put(p, 0L);
				}
			out.sort((a, b) -> Long.compare(time.get(b), time.get(a)));
			// The cap is applied after sorting, so it keeps the newest MAX_LISTED files.
			List<Path> result = List.copyOf(out.subList(0, Math.min(out.size(), MAX_LISTED)));
			Minecraft.getInstance().execute(() -> {
				listed = result;
				listing = false;
			});
		});
	}

	/// The thumbnail, `null` while it decodes (or if it cannot).
	static PhotoCache.Entry thumb(Path p) {
		// The get also marks this thumbnail as most recently used.
		Thumb t = THUMBS.get(p);
		if (t != null)
			return t.entry;
		if (LOADING.contains(p) || BROKEN.contains(p))
			return null;
		LOADING.add(p);
		PhotoLibrary.IO.execute(() -> {
			try {
				NativeImage img = PhotoCache.toNative(
						PhotoCodec.scale(PhotoCodec.decode(Files.readAllBytes(p), THUMB_SIDE), THUMB_SIDE));
				Minecraft.getInstance().execute(() -> put(p, img));
			} catch (IOException | RuntimeException | OutOfMemoryError e) {
				Minecraft.getInstance().execute(() -> {
					LOADING.remove(p);
					BROKEN.add(p);
				});
			}
		});
		return null;
	}

	private static void put(Path p, NativeImage img) {
		LOADING.remove(p);
		ResourceLocation rl = SyvaLio.id("screenshot/" + counter++);
		DynamicTexture tex = new DynamicTexture(img);
		Minecraft.getInstance().getTextureManager().register(rl, tex);
		Thumb prev = THUMBS.put(p, new Thumb(new PhotoCache.Entry(rl, img.getWidth(), img.getHeight()), tex));
		if (prev != null)
			Minecraft.getInstance().getTextureManager().release(prev.entry.texture());
		Iterator<Map.Entry<Path, Thumb>> it = THUMBS.entrySet().iterator();
		// Iteration starts at the least recently used entry. The thumbnail just added is skipped
		// so it is never evicted at once.
		while (THUMBS.size() > MAX_THUMBS && it.hasNext()) {
			Map.Entry<Path, Thumb> old = it.next();
			if (old.getKey().equals(p))
				continue;
			Minecraft.getInstance().getTextureManager().release(old.getValue().entry.texture());
			it.remove();
		}
	}

	static void clear() {
		// Releases every texture before forgetting them, and also empties BROKEN, so failed files
		// get another try.
		for (Thumb t : THUMBS.values())
			Minecraft.getInstance().getTextureManager().release(t.entry.texture());
		THUMBS.clear();
		LOADING.clear();
		BROKEN.clear();
		listed = List.of();
	}
}
