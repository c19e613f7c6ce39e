/*
 * Draws the tablet gallery: a 16:9 thumbnail grid of ClientPhoneState.photos, and overlays for a
 * full-size viewer, a contact picker for sending, a screenshot grid and a grid of Camera mod
 * photos from the inventory. Which of these is drawn depends only on the fields below, checked in
 * a fixed order by draw; back() clears them innermost first. Actions are button or hit callbacks
 * that only change those fields or hand work to PhotoTransfers, PhotoImport, Wallpaper,
 * PaintingsBridge or Net. When pickingForMessage is set, choosing a photo attaches it to the
 * message being written and switches to the messages app.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;
import fr.syvalio.network.Packets;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Galerie : pellicule des photos, lecteur plein écran, envoi et import. */
final class GalleryApp extends TabletApp {
	String viewPhoto;     // id d'une photo ouverte
	String photoToSend;   // id en attente d'un destinataire
	boolean pickingForMessage; // choisir la photo à joindre au message en cours
	private boolean importing; // grille des photos réelles de la caméra
	boolean browsingShots; // grille des captures d'écran

	GalleryApp(TabletScreen s) {
		super(s);
	}

	/**
	 * Clears the viewer, the send picker and both sub-grids.
	 */
	@Override void reset() {
		viewPhoto = null;
		photoToSend = null;
		importing = false;
		browsingShots = false;
	}

	/** Ferme la superposition ouverte ; false s'il n'y en a aucune. */
	@Override boolean back() {
		// Checked from the topmost overlay down: the send picker sits above the viewer, so one
		// back closes only the picker and leaves the photo open.
		if (photoToSend != null) photoToSend = null;
		else if (viewPhoto != null) viewPhoto = null;
		else if (importing) importing = false;
		else if (browsingShots) browsingShots = false;
		else return false;
		return true;
	}

	/**
	 * Priority order: contact picker, then viewer (phone or tablet layout), camera import,
	 * screenshots, and finally the main grid; each branch returns so only one of them is drawn per
	 * frame.
	 */
	@Override void draw(GuiGraphics g) {
		s.stone(g);

		if (photoToSend != null) {
			// The callback reads this local copy, so setting photoToSend to null on the next lines
			// does not change the id handed to PhotoTransfers.prepare.
			String sending = photoToSend;
			drawContactPicker(g, Tr.t("ui.gallery.send_to_title"), t -> {
				PhotoTransfers.prepare(sending, id -> {
					Net.send(new Packets.SendMessage(t.id(), "", "", id));
					// The notice uses the offline wording only for a contact known to be offline;
					// groups and online contacts get the plain text.
					ClientPhoneState.notice(t.contact() != null && !t.contact().online()
							? Tr.t("ui.gallery.sent_to_offline", t.name())
							: Tr.t("ui.gallery.sent_to", t.name()));
				});
				photoToSend = null; // destinataire choisi, le sélecteur se ferme
			});
			return;
		}

		int top = s.areaTop() + 4;
		int bottom = s.areaBottom() - 4;
		int x0 = s.SX + 6;
		int w = s.SW - 12;

		// Lecteur : on retrouve l'adaptation au téléphone.
		if (viewPhoto != null && s.phone) {
			drawPhoneViewer(g, x0, top, w, bottom);
			return;
		}
		if (viewPhoto != null) {
			PhotoCache.Entry e = PhotoCache.get(viewPhoto);
			int by = bottom - 16;
			s.slotFrame(g, x0, top, w, by - 4 - top);
			s.drawPhoto(g, e, x0 + 1, top + 1, w - 2, by - 6 - top);

			// Copied so the button actions keep this id even after viewPhoto changes.
			String id = viewPhoto;
			s.button(g, Tr.t("ui.gallery.back"), x0, by, 56, 16, false,
					() -> viewPhoto = null);
			String sendTo = Tr.t("ui.gallery.send_to");
			int sw = font.width(sendTo) + 14;
			s.button(g, sendTo, x0 + w - sw, by, sw, 16, true,
					() -> photoToSend = id);
			// En choix de pièce jointe : seulement « Joindre » en plus de l'envoi.
			if (pickingForMessage) {
				s.button(g, Tr.t("ui.gallery.attach"), x0 + w - sw - 60, by, 56, 16, true,
						() -> attach(id));
			} else {
				int bx = x0 + 60;
				String wp = Tr.t("ui.gallery.wallpaper");
				int ww = font.width(wp) + 14;
				// The wallpaper button is highlighted when this photo is already the one shown as
				// wallpaper.
				boolean isWall = id.equals(Wallpaper.shownPhoto());
				s.button(g, wp, bx, by, ww, 16, isWall, () -> {
					Wallpaper.setPhoto(id);
					ClientPhoneState.notice(Tr.t("ui.gallery.wallpaper_set"));
					SettingsApp.settingsTab = 3;
					s.openApp(TabletScreen.App.SETTINGS);
				});
				bx += ww + 4;
				// Impression : une option par type disponible, avec un nom
				// quand les deux sont là.
				boolean both = canPrint(Packets.PRINT_EXPOSURE) && canPrint(Packets.PRINT_CAMERA);
				for (int kind : new int[]{Packets.PRINT_EXPOSURE, Packets.PRINT_CAMERA}) {
					if (!canPrint(kind)) continue;
					String l = both
							? (kind == Packets.PRINT_CAMERA
									? Tr.t("ui.gallery.print_camera")
									: Tr.t("ui.gallery.print_exposure"))
							: Tr.t("ui.gallery.print");
					int pw = font.width(l) + 14;
					s.button(g, l, bx, by, pw, 16, false, () -> PhotoTransfers.print(id, kind));
					bx += pw + 4;
				}
				// Sur mur ou chevalet (Paintings) : réservé aux photos prises ici.
				if (PaintingsBridge.available() && ownPhoto(id)) {
					String paint = Tr.t("ui.gallery.painting");
					int tw = font.width(paint) + 14;
					s.button(g, paint, bx, by, tw, 16, false, () -> makePainting(id));
					bx += tw + 4;
				}
				// Deleting is offered only for photos held by PhotoLibrary, or for any photo in
				// demo mode.
				if (PhotoLibrary.has(id) || ClientPhoneState.demo) {
					String l = s.asked(id) ? Tr.t("ui.gallery.delete_confirm")
							: Tr.t("ui.gallery.delete");
					s.button(g, l, bx, by, font.width(l) + 14, 16, false, () -> {
						// The first press only arms the confirmation (the label becomes the
						// confirm text while s.asked(id) holds); the delete runs once s.ask(id)
						// returns true.
						if (!s.ask(id)) return;
						PhotoLibrary.delete(id);
						viewPhoto = null;
					});
				}
			}
			return;
		}

		if (importing) {
			drawCameraImport(g);
			return;
		}

		if (browsingShots) {
			drawScreenshots(g);
			return;
		}

		List<String> photos = ClientPhoneState.photos;

		String head = pickingForMessage ? Tr.t("ui.gallery.pick_photo")
				: Tr.n("ui.gallery.count", photos.size());
		s.text(g, head, x0, top + 3, 0xFFE3B357);
		// Bouton d'import à droite, à la hauteur du titre.
		// Sur le téléphone il passe sous le titre.
		int headTop = top;
		// On the phone the button row moves 17 px below the title; headTop keeps the title's line
		// for the drop hint.
		if (s.phone) top += 17;
		String drop = Tr.t("ui.gallery.drop_hint");
		String imp = Tr.t("ui.gallery.import");
		int iw = font.width(imp) + 14;
		s.button(g, imp, x0 + w - iw, top, iw, 14, true, PhotoImport::dialog);
		String caps = Tr.t("ui.gallery.screenshots");
		int sw = font.width(caps) + 14;
		s.button(g, caps, x0 + w - iw - 4 - sw, top, sw, 14, false, () -> {
			browsingShots = true;
			s.scroll = 0;
			Screenshots.refresh();
		});
		// bx tracks the left edge of the button row so the optional Camera mod button and the drop
		// hint are placed to its left.
		int bx = x0 + w - iw - 4 - sw;
		if (ClientPhoneState.camera) {
			String l = "Camera mod";
			int bw = font.width(l) + 14;
			bx -= 4 + bw;
			s.button(g, l, bx, top, bw, 14, false, () -> importing = true);
		}
		// Indice de glisser-déposer, seulement s'il tient à côté du titre.
		int dx = bx - 4 - s.smallWidth(drop);
		// Hidden on the phone, while picking, and whenever it would collide with the title text.
		if (!s.phone && !pickingForMessage && dx > x0 + font.width(head) + 8)
			s.small(g, drop, dx, headTop + 5, 0xFFA8A69C);

		int gy = top + 19;
		int gap = 5;
		if (photos.isEmpty()) {
			// The empty message differs depending on whether the Camera app is installed.
			s.centered(g, AppStore.isInstalled(TabletScreen.App.CAMERA)
							? Tr.t("ui.gallery.empty_camera")
							: Tr.t("ui.gallery.empty"),
					s.SX + s.SW / 2, (gy + bottom) / 2 - 4, 0xFFA8A69C);
		}
		// Vignettes en 16:9.
		int cols = Math.max(4, (w + gap) / (s.SW >= 600 ? 115 : 70));
		int tw = (w - (cols - 1) * gap) / cols;
		int th = tw * 9 / 16;
		int rows = Math.max(1, (bottom - gy + gap) / (th + gap));
		// Total rows are the ceiling of photos.size() / cols; clampScroll turns the scroll into
		// the first visible row, and the loop draws at most rows * cols photos from there.
		int firstRow = s.clampScroll((photos.size() + cols - 1) / cols, rows);
		for (int i = firstRow * cols; i < Math.min(photos.size(), (firstRow + rows) * cols); i++) {
			int j = i - firstRow * cols;
			int tx = x0 + (j % cols) * (tw + gap);
			int ty = gy + (j / cols) * (th + gap);
			String id = photos.get(i);
			s.slotFrame(g, tx, ty, tw, th); // cadre dessiné avant la photo
			s.drawPhoto(g, PhotoCache.get(id), tx + 1, ty + 1, tw - 2, th - 2);
			// Badge sur les photos animées.
			if (PhotoLibrary.isGif(id)) {
				g.fill(tx + 2, ty + th - 10, tx + 18, ty + th - 2, 0xCC101114);
				s.small(g, "GIF", tx + 4, ty + th - 8, 0xFFE3B357);
			}
			if (s.inside(tx, ty, tw, th)) {
				g.renderOutline(tx - 1, ty - 1, tw + 2, th + 2, 0xFFE3B357);
			}
			// While picking for a message, a click attaches at once instead of opening the viewer.
			s.hit(tx, ty, tw, th, () -> {
				if (pickingForMessage) attach(id);
				else viewPhoto = id;
			});
		}
	}

	/** Renvoie à la messagerie avec la photo choisie en pièce jointe. */
	private void attach(String id) {
		// Switches by assigning s.app directly, and clears pickingForMessage and viewPhoto so the
		// gallery reopens on its plain grid.
		s.messages.pendingPhoto = id;
		pickingForMessage = false;
		viewPhoto = null;
		s.app = TabletScreen.App.MESSAGES;
	}

	/** Sommes-nous l'auteur de cette photo ? Une photo reçue, ou envoyée par un autre
	 *  dans un de nos fils, ne l'est pas ; une photo absente des fils l'est. */
	private boolean ownPhoto(String id) {
		// A photo counts as someone else's as soon as one message in any thread carries it from
		// another sender. When there is no player, me is null, so every message carrying the photo
		// counts as from another sender.
		if (ClientPhoneState.demo) return true;
		if (PhotoLibrary.isReceived(id)) return false;
		UUID me = minecraft.player == null ? null : minecraft.player.getUUID();
		for (java.util.List<Packets.Msg> t : ClientPhoneState.threads.values())
			for (Packets.Msg m : t)
				if (id.equals(m.photo()) && !m.from().equals(me)) return false;
		return true;
	}

	/** Prépare la photo pour Paintings, puis ferme l'écran avec un indice. */
	private void makePainting(String id) {
		// Does nothing in demo mode; otherwise the screen closes only once PaintingsBridge calls
		// back.
		if (ClientPhoneState.demo) return;
		PaintingsBridge.prepare(id, () -> {
			s.onClose();
			if (minecraft.player != null)
				minecraft.player.displayClientMessage(
						Component.literal(Tr.t("ui.gallery.painting_hint")), true);
		});
	}

	/** Lecteur version téléphone : en-tête et actions sous l'image. */
	private void drawPhoneViewer(GuiGraphics g, int x0, int top, int w, int bottom) {
		String id = viewPhoto;
		// t is the y just below the back row and becomes the top of the image.
		int t = s.backRow(g, x0, top, w, null, () -> viewPhoto = null);
		// Actions sous l'image, sur deux colonnes.
		List<Object[]> acts = new ArrayList<>();
		acts.add(new Object[]{Tr.t("ui.gallery.send_to"), true, (Runnable) () -> photoToSend = id});
		if (pickingForMessage)
			acts.add(new Object[]{Tr.t("ui.gallery.attach"), true, (Runnable) () -> attach(id)});
		else {
			boolean isWall = id.equals(Wallpaper.shownPhoto());
			acts.add(new Object[]{Tr.t("ui.gallery.wallpaper"), isWall, (Runnable) () -> {
				Wallpaper.setPhoto(id);
				ClientPhoneState.notice(Tr.t("ui.gallery.wallpaper_set"));
				SettingsApp.settingsTab = 3;
				s.openApp(TabletScreen.App.SETTINGS);
			}});
			boolean both = canPrint(Packets.PRINT_EXPOSURE) && canPrint(Packets.PRINT_CAMERA);
			for (int kind : new int[]{Packets.PRINT_EXPOSURE, Packets.PRINT_CAMERA}) {
				if (!canPrint(kind)) continue;
				String l = both
						? (kind == Packets.PRINT_CAMERA
								? Tr.t("ui.gallery.print_camera")
								: Tr.t("ui.gallery.print_exposure"))
						: Tr.t("ui.gallery.print");
				acts.add(new Object[]{l, false, (Runnable) () -> PhotoTransfers.print(id, kind)});
			}
			if (PaintingsBridge.available() && ownPhoto(id))
				acts.add(new Object[]{Tr.t("ui.gallery.painting"), false,
						(Runnable) () -> makePainting(id)});
			if (PhotoLibrary.has(id) || ClientPhoneState.demo)
				acts.add(new Object[]{
						s.asked(id) ? Tr.t("ui.gallery.delete_confirm") : Tr.t("ui.gallery.delete"),
						false, (Runnable) () -> {
							if (!s.ask(id)) return;
							PhotoLibrary.delete(id);
							viewPhoto = null;
						}});
		}
		// Rows round up: for example 5 actions give 3 rows, and by = bottom - 54 + 2.
		int rows = (acts.size() + 1) / 2;
		int cw = (w - 3) / 2;
		int by = bottom - rows * 18 + 2;
		for (int i = 0; i < acts.size(); i++) {
			Object[] a = acts.get(i);
			int bx = x0 + (i % 2) * (cw + 3);
			int yy = by + (i / 2) * 18;
			// Labels are trimmed to the column width so long translations stay inside their
			// button.
			s.button(g, s.fit((String) a[0], cw - 8), bx, yy, cw, 16, (Boolean) a[1], (Runnable) a[2]);
		}
		// L'image s'arrête au-dessus des actions : jamais par-dessus.
		int ph = by - 4 - t;
		s.slotFrame(g, x0, t, w, ph);
		s.drawPhoto(g, PhotoCache.get(id), x0 + 1, t + 1, w - 2, ph - 2);
	}

	/** L'impression est-elle possible pour ce type (1 : Camera, 0 : Exposure) ?
	 *  Il faut le mod chargé et son activation côté serveur. */
	private static boolean canPrint(int kind) {
		return kind == Packets.PRINT_CAMERA
				? ClientPhoneState.camera && SyvaLio.isCameraLoaded()
				: ClientPhoneState.exposure && SyvaLio.isExposureLoaded();
	}

	/** Les captures d'écran : choisies ici, elles sont importées comme une photo. */
	private void drawScreenshots(GuiGraphics g) {
		// Uses the same grid maths as the main gallery, over Screenshots.list() instead of the
		// photo ids.
		int top = s.areaTop() + 4;
		int bottom = s.areaBottom() - 4;
		int x0 = s.SX + 6;
		int w = s.SW - 12;
		java.util.List<Path> shots = Screenshots.list();
		String head = pickingForMessage ? Tr.t("ui.gallery.pick_screenshot")
				: Tr.t("ui.gallery.screenshots_count", shots.size());
		s.text(g, s.fit(head, w - 120), x0, top + 3, 0xFFE3B357);
		s.button(g, Tr.t("ui.gallery.back"), x0 + w - 52, top, 52, 14, false,
				() -> browsingShots = false);
		// Ouvre le dossier des captures.
		String folder = Tr.t("ui.gallery.folder");
		int ow = font.width(folder) + 14;
		s.button(g, folder, x0 + w - 56 - ow, top, ow, 14, false,
				() -> ClientPaths.open(Screenshots.folder()));

		int gy = top + 19;
		int gap = 5;
		if (shots.isEmpty()) {
			// The screenshot key as currently bound is named in the empty-folder hint; while the
			// folder is still being listed, a reading message is shown instead.
			String key = Minecraft.getInstance().options.keyScreenshot
					.getTranslatedKeyMessage().getString();
			s.centered(g, Screenshots.isListing() ? Tr.t("ui.gallery.reading_folder")
					: Tr.t("ui.gallery.no_screenshots", key), s.SX + s.SW / 2, (gy + bottom) / 2 - 4, 0xFFA8A69C);
			return;
		}
		int cols = Math.max(4, (w + gap) / (s.SW >= 600 ? 115 : 70));
		int tw = (w - (cols - 1) * gap) / cols;
		int th = tw * 9 / 16;
		int rows = Math.max(1, (bottom - gy + gap) / (th + gap));
		int firstRow = s.clampScroll((shots.size() + cols - 1) / cols, rows);
		for (int i = firstRow * cols; i < Math.min(shots.size(), (firstRow + rows) * cols); i++) {
			int j = i - firstRow * cols;
			int tx = x0 + (j % cols) * (tw + gap);
			int ty = gy + (j / cols) * (th + gap);
			Path p = shots.get(i);
			s.slotFrame(g, tx, ty, tw, th);
			s.drawPhoto(g, Screenshots.thumb(p), tx + 1, ty + 1, tw - 2, th - 2);
			if (s.inside(tx, ty, tw, th))
				g.renderOutline(tx - 1, ty - 1, tw + 2, th + 2, 0xFFE3B357);
			s.hit(tx, ty, tw, th, () -> {
				// Importe la capture ; en choix de pièce jointe, la joint une fois prête.
				boolean forMessage = pickingForMessage;
				browsingShots = false;
				PhotoImport.files(java.util.List.of(p), id -> {
					if (forMessage && minecraft.screen == s) attach(id);
				});
			});
		}
	}

	/** Photos du mod Camera présentes dans l'inventaire, à importer d'un clic. */
	private void drawCameraImport(GuiGraphics g) {
		int top = s.areaTop() + 4;
		int bottom = s.areaBottom() - 4;
		int x0 = s.SX + 6;
		int w = s.SW - 12;
		s.text(g, s.fit(Tr.t("ui.gallery.camera_title"), w - 60), x0, top + 3, 0xFFE3B357);
		s.button(g, Tr.t("ui.gallery.back"), x0 + w - 52, top, 52, 14, false,
				() -> importing = false);
		if (minecraft.player == null) return;

		Inventory inv = minecraft.player.getInventory();
		// Camera mod photos are matched by identity against the item registered as camera:image.
		Item image = BuiltInRegistries.ITEM.get(
				ResourceLocation.fromNamespaceAndPath("camera", "image"));
		// Slots are 18 px drawn every 20 px; for w = 388, cols = 390 / 20 = 19.
		int cols = Math.max(1, (w + 2) / 20);
		int n = 0;
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack stack = inv.getItem(i);
			if (stack.isEmpty() || stack.getItem() != image) continue;
			int tx = x0 + (n % cols) * 20;
			int ty = top + 19 + (n / cols) * 20;
			// Stops at the first photo that would overflow the bottom, so later matching stacks
			// are not shown.
			if (ty + 18 > bottom) break;
			s.slot(g, tx, ty, stack);
			if (s.inside(tx, ty, 18, 18))
				g.fill(tx + 1, ty + 1, tx + 17, ty + 17, 0x55FFFFFF);
			// The inventory slot index i is sent, not the position n in the grid.
			int slotIndex = i;
			s.hit(tx, ty, 18, 18, () -> {
				Net.send(new Packets.ImportCameraPhoto(slotIndex));
				importing = false;
			});
			n++;
		}
		if (n == 0)
			s.centered(g, s.fit(Tr.t("ui.gallery.camera_empty"), w), s.SX + s.SW / 2, (top + bottom) / 2, 0xFFA8A69C);
	}

	private void drawContactPicker(GuiGraphics g, String title,
	                               Consumer<ClientPhoneState.Talk> onPick) {
		int top = s.areaTop() + 4;
		int bottom = s.areaBottom() - 4;
		int x0 = s.SX + 6;
		int w = s.SW - 12;
		s.text(g, title, x0, top + 3, 0xFFE3B357);
		s.button(g, Tr.t("ui.gallery.cancel"), x0 + w - 56, top, 56, 14, false,
				() -> photoToSend = null);

		int y = top + 19;
		java.util.List<ClientPhoneState.Talk> list = ClientPhoneState.talks();
		// Each row takes 20 px, so the visible count is (bottom - y + 2) / 20, at least 1; skip is
		// the first contact drawn.
		int skip = s.clampScroll(list.size(), Math.max(1, (bottom - y + 2) / 20));
		for (ClientPhoneState.Talk t : list.subList(skip, list.size())) {
			if (y + 18 > bottom) break;
			s.bar(g, x0, y, w, 18);
			if (s.inside(x0, y, w, 18)) g.fill(x0 + 2, y + 2, x0 + w - 2, y + 16, 0x30FFFFFF);
			// Groups show their member count on the right, single contacts their number.
			String right = t.group() != null ? Tr.t("ui.groups.members", t.group().size()) : t.contact().number();
			if (t.contact() != null) s.dot(g, x0 + 5, y + 7, t.contact().online());
			s.text(g, s.fit(t.name(), w - 30 - font.width(right)), x0 + 11, y + 5, 0xFFE6E2D6);
			s.text(g, right, x0 + w - 6 - font.width(right), y + 5, 0xFFE3B357);
			s.hit(x0, y, w, 18, () -> onPick.accept(t));
			y += 20;
		}
	}
}
