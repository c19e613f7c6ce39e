/*
 * Keeps the player's home-screen layout (tablet icons or list mode, app order, visible widgets) in
 * static fields, persisted as key=value lines in one text file per profile UUID. load() reads the
 * file only when the logged-in profile differs from owner, first resetting everything to defaults,
 * and every public operation calls it before use. save() writes the current state off-thread on
 * PhotoLibrary.IO and is skipped in demo mode or before any load.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Disposition de l'accueil : ordre des apps, tuiles affichées et mode de la tablette,
 *  enregistrés par joueur. */
final class HomeLayout {
	/** Tablette : grille d'icônes plutôt que liste. */
	static boolean tabletIcons;
	/** Les grandes tuiles vivantes de l'accueil. */
	enum Widget {
		MUSIC("ui.home.widget.music"),
		MESSAGES("ui.home.widget.messages"),
		VOICE("ui.home.widget.voice");

		final String key;
		Widget(String key) { this.key = key; }
		String title() { return Tr.t(key); }
	}

	/** Ordre des apps ; vide = ordre naturel. */
	static final List<TabletScreen.App> order = new ArrayList<>();
	/** Tuiles affichées, dans l'ordre de l'accueil. */
	static final List<Widget> widgets = new ArrayList<>(List.of(Widget.values()));

	private static UUID owner; // disposition chargée pour qui

	private HomeLayout() {
	}

	/**
	 * The file is named after the profile UUID followed by -accueil.txt, inside
	 * ClientPaths.apps().
	 */
	private static Path file(UUID me) {
		return ClientPaths.apps().resolve(me + "-accueil.txt");
	}

	static void load() {
		UUID me = Minecraft.getInstance().getUser().getProfileId();
		// The first call always proceeds because owner starts null; afterwards a reload happens
		// only when the profile changes.
		if (me.equals(owner)) return;
		owner = me;
		tabletIcons = false;
		order.clear();
		widgets.clear();
		widgets.addAll(List.of(Widget.values()));
		// Demo mode keeps the defaults and never reads the file.
		if (ClientPhoneState.demo) return;
		Path f = file(me);
		if (!Files.exists(f)) return;
		try {
			for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (eq < 0) continue;
				String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
				switch (k) {
					case "tablet" -> tabletIcons = "icons".equals(v);
					case "widgets" -> {
						// A widgets line replaces the default list; unknown names are skipped and
						// duplicates dropped, so widgets= alone leaves every widget hidden.
						widgets.clear();
						for (String w : v.split(",")) {
							try {
								Widget wd = Widget.valueOf(w.trim());
								if (!widgets.contains(wd)) widgets.add(wd);
							}
							catch (IllegalArgumentException ignored) {}
						}
					}
					case "order" -> {
						// Names that no longer match an App constant are skipped, so the saved
						// order survives removed apps.
						for (String a : v.split(",")) {
							try {
								TabletScreen.App app = TabletScreen.App.valueOf(a.trim());
								if (!order.contains(app)) order.add(app);
							} catch (IllegalArgumentException ignored) {}
						}
					}
					default -> {}
				}
			}
		}
		catch (IOException e) {
			SyvaLio.LOGGER.warn("Disposition de l'accueil illisible", e);
		}
	}

	static void save() {
		if (ClientPhoneState.demo || owner == null) return;
		// The text is built now, on the calling thread, so later changes to order or widgets do
		// not alter what the IO task writes.
		List<String> lines = List.of(
				"tablet=" + (tabletIcons ? "icons" : "list"),
				"order=" + String.join(",", order.stream().map(Enum::name).toList()),
				"widgets=" + String.join(",", widgets.stream().map(Enum::name).toList()));
		Path f = file(owner);
		PhotoLibrary.IO.execute(() -> {
			try {
				Files.createDirectories(f.getParent());
				Files.write(f, lines, StandardCharsets.UTF_8);
			}
			catch (IOException e) {
				SyvaLio.LOGGER.warn("Disposition de l'accueil non enregistrée", e);
			}
		});
	}

	/** Ordre affiché : ce que le joueur a défini, puis le reste dans l'ordre naturel. */
	static List<TabletScreen.App> sorted(List<TabletScreen.App> apps) {
		load();
		List<TabletScreen.App> out = new ArrayList<>();
		for (TabletScreen.App a : order)
			if (apps.contains(a)) out.add(a);
		for (TabletScreen.App a : apps)
			if (!out.contains(a)) out.add(a);
		return out;
	}

	/** Place les apps affichées en tête, les autres gardent leur ordre, puis enregistre. */
	static void setOrder(List<TabletScreen.App> shown) {
		load();
		// For example, with order [A, B, C] and shown [C, D] the new order is [C, D, A, B].
		List<TabletScreen.App> rest = new ArrayList<>(order);
		rest.removeAll(shown);
		order.clear();
		order.addAll(shown);
		order.addAll(rest);
		save();
	}

	/** Tuiles pas encore sur l'accueil, pour les y remettre. */
	static List<Widget> hidden() {
		load();
		List<Widget> hidden = new ArrayList<>();
		for (Widget w : Widget.values()) if (!widgets.contains(w)) hidden.add(w);
		return hidden;
	}

}
