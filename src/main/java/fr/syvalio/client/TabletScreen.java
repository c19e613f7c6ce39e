/*
 * Drives the device screen: it sizes a horizontal tablet or vertical phone frame from the carried
 * item, scales it to the window, and draws the shell, antenna, bezel, status bar and the open app.
 * Input arrives in GUI coordinates and is turned into device coordinates by subtracting ox/oy and
 * dividing by scale, the same mapping render applies through the pose stack. Clickable zones are
 * rebuilt into hits during each draw and used by mouseClicked, so a click only reaches what the
 * last frame showed. App switching goes through openApp, which checks install and mod rules,
 * resets every app and asks the server for a fresh sync.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import fr.syvalio.SyvaLio;
import fr.syvalio.data.TabletBindings;
import fr.syvalio.item.Tablets;
import fr.syvalio.network.Packets;
import fr.syvalio.registry.ModComponents;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Écran de la SyvaLio. On peut y traîner des fichiers depuis le bureau : ils atterrissent
 * dans la galerie. Le reste du travail est dans {@link TabletUi} et dans les apps.
 */
public class TabletScreen extends TabletUi {

	// Dimensions de l'appareil : la tablette se tient à l'horizontale, le téléphone à la verticale.
	static final int TOP = 36;
	/**
	 * Tablet body size below the TOP strip; with TOP the whole tablet frame is 540 by 320 device
	 * pixels.
	 */
	static final int BODY_W = 540, BODY_H = 284;
	/**
	 * Phone body size below the TOP strip, giving a 220 by 416 frame once TOP is added.
	 */
	static final int PHONE_W = 220, PHONE_H = 380;
	/**
	 * Set by computeLayout from isPhone; other methods such as tabRow and render read it to choose
	 * phone layouts.
	 */
	boolean phone;
	// Coordonnées de souris imposées à la place des vraies (`null` en temps normal).
	static int[] fakeMouse;
	/**
	 * Filled by computeLayout: PW/PH is the whole frame, SX/SY/SW/SH the screen rectangle, CY the
	 * first content row under the status bar and CY2 the last usable row, all in device pixels.
	 */
	int PW, PH, SX, SY, SW, SH, CY, CY2;
	/**
	 * Height of the status bar at the top of the screen; areaTop and CY are measured from it.
	 */
	static final int STATUS_H = 14;

	/** L'application ouverte. */
	App app;
	/**
	 * GUI position of the frame's top-left corner, set in init so the scaled frame is centred;
	 * every device-to-GUI conversion adds these.
	 */
	int ox, oy;

	/**
	 * Each app gets this screen at construction so it can use the shared helpers, layout fields
	 * and edit boxes.
	 */
	final HomeApp home = new HomeApp(this);
	final MessagesApp messages = new MessagesApp(this);
	final CameraApp camera = new CameraApp(this);
	final GalleryApp gallery = new GalleryApp(this);
	final CallsApp calls = new CallsApp(this);
	final ContactsApp contacts = new ContactsApp(this);
	final LinkApp link = new LinkApp(this);
	final MusicApp music = new MusicApp(this);
	final SnakeApp snake = new SnakeApp(this);
	final SettingsApp settings = new SettingsApp(this);
	final StoreApp store = new StoreApp(this);
	final StationsApp stations = new StationsApp(this);
	final GarageApp garage = new GarageApp(this);
	final SkillsApp skills = new SkillsApp(this);
	final QuestsApp quests = new QuestsApp(this);
	final SubmarineApp submarine = new SubmarineApp(this);
	final SchematicsApp schematics = new SchematicsApp(this);
	/**
	 * Used only so openApp can reset every app at once; current() does the lookup by enum.
	 */
	private final List<TabletApp> all = List.of(
			home, messages, camera, gallery, calls, contacts, link, music, snake, settings, store,
			stations, schematics, garage, skills, quests, submarine);

	/**
	 * Shared text fields that the apps show or hide; init rebuilds them, and render sets their
	 * visibility every frame.
	 */
	EditBox messageBox, numberBox, labelBox, radioBox, groupBox, subBox;

	/** Dernière erreur d'affichage (`null` tant qu'aucun rendu n'a échoué). */
	public static String lastRenderError;

	/**
	 * Engraving colours for the name on the frame: the light one is drawn one pixel lower, under
	 * the dark one, to look cut into the shell.
	 */
	static final int ENGRAVE = 0xFF6B4A1A;
	static final int ENGRAVE_HI = 0xFFF6D98A;
	/**
	 * Ink for status bar text and the default pill background.
	 */
	static final int STATUS_INK = 0xFF4A2F12;

	// Tant que cet ensemble n'est pas vide, l'antenne signale une émission.
	static final Set<String> LIT = new HashSet<>();

	/** Les applications de la SyvaLio. */
	public enum App {
		/**
		 * Each constant needs a matching case in current(), which has no default branch, and its
		 * lower-case name builds the translation key in title().
		 */
		HOME, MESSAGES, CAMERA, GALLERY, CALLS, CONTACTS, LINK, MUSIC, SNAKE, SETTINGS, STORE, STATIONS, SCHEMATICS, GARAGE,
		SKILLS, QUESTS, SUBMARINE;

		/** Le nom affiché dans la langue du joueur. */
		public String title() {
			// For example CAMERA looks up the key "ui.app.camera"; Locale.ROOT keeps the
			// lower-casing the same whatever the system language.
			return Tr.t("ui.app." + name().toLowerCase(Locale.ROOT));
		}
	}

	/** Cadre de la taille voulue (voir {@link #isPhone}), l'écran à l'intérieur. */
	private void computeLayout() {
		// The device kind is fixed here, so a change of carried item only shows up on the next
		// init.
		phone = isPhone();
		int bodyW = phone ? PHONE_W : BODY_W;
		int bodyH = phone ? PHONE_H : BODY_H;
		PW = bodyW;
		// For the tablet PW is 540 and PH is 36 + 284 = 320.
		PH = TOP + bodyH;
		// L'écran laisse 8 px de cadre sur les côtés, 10 en haut et 15 en bas.
		SX = 8;
		// The screen starts 10 px into the body, under the TOP strip where the antenna stands.
		SY = TOP + 10;
		SW = bodyW - 2 * 8;
		// Tablet screen: SW = 540 - 16 = 524 and SH = 284 - 25 = 259; phone screen: 204 by 355.
		SH = bodyH - 10 - 15;
		// Content starts 2 px under the status bar: 46 + 14 + 2 = 62 on both devices.
		CY = SY + STATUS_H + 2;
		// Last usable row: 46 + 259 - 2 = 303 on the tablet, 399 on the phone.
		CY2 = SY + SH - 2;
	}

	/**
	 * Device pixels to GUI units, set in init; divisions by it in the input handlers assume init
	 * has run.
	 */
	float scale = 1f;

	/**
	 * First visible row or item of the open app's list; openApp resets it to 0 and clampScroll
	 * keeps it within range.
	 */
	int scroll;
	/**
	 * The object awaiting a second click and the time of the last ask, used by ask/asked.
	 */
	private Object confirm;
	private long confirmAt;

	public TabletScreen(App app) {
		super(Component.translatable("item.syvalio.link_tablet"));
		// The starting app is stored directly, without the install check openApp does.
		this.app = app;
	}

	@Override
	protected void init() {
		// Layout must be known before the scale, because the fit uses PW and PH.
		computeLayout();
		Minecraft mc = Minecraft.getInstance();
		// L'échelle vise un nombre entier de pixels physiques par pixel de l'appareil quand la
		// fenêtre le permet ; sinon l'appareil est réduit pour tenir dans la fenêtre.
		Window win = mc.getWindow();
		double gs = win.getGuiScale();
		// Fit is computed in physical window pixels with an 8 px margin per side; e.g. a 1920x1080
		// window gives min(1904/540, 1064/320) = min(3.53, 3.33) = 3.33 for the tablet.
		double fit = Math.min((win.getWidth() - 16) / (double) PW, (win.getHeight() - 16) / (double) PH);
		// A fit of at least 1 is floored to whole physical pixels (3.33 becomes 3); below 1 it is
		// kept as is so the frame shrinks to fit.
		fit = fit >= 1 ? Math.floor(fit) : fit;
		// Dividing by the GUI scale turns physical pixels into GUI units: with GUI scale 3 the
		// example above gives scale 1.0.
		scale = (float) (fit / gs);
		// Centring uses the scaled frame size; the int cast drops fractions.
		ox = (int) ((width - PW * scale) / 2f);
		oy = (int) ((height - PH * scale) / 2f);

		// Les boîtes sont recréées à chaque init en gardant leur contenu.
		String oldMsg = messageBox == null ? "" : messageBox.getValue();
		String oldNum = numberBox == null ? "" : numberBox.getValue();
		// Box positions are in device coordinates, which works because render draws the widgets
		// inside the scaled pose and the mouse handlers pass device coordinates to them.
		messageBox = box(SX + 100, CY2 - 14, 104, 256, Tr.t("ui.messages.hint"), oldMsg);
		numberBox = box(SX + 6, CY + 14, 150, 16, "06 12 34 56", oldNum);
		radioBox = box(SX + 6, CY + 14, 150, 64, Tr.t("ui.music.radio_box_hint"), radioBox == null ? "" : radioBox.getValue());
		groupBox = box(SX + 160, CY + 30, 150, 32, Tr.t("ui.groups.name_hint"), groupBox == null ? "" : groupBox.getValue());
		subBox = box(SX + 6, CY + 30, 150, 32, Tr.t("ui.sub.name_hint"), subBox == null ? "" : subBox.getValue());
		// oldLabel stays null only on the first init, so the link draft is loaded once and later
		// inits keep what the player typed.
		String oldLabel = labelBox == null ? null : labelBox.getValue();
		labelBox = box(SX + 194, CY + 44, 70, 16, Tr.t("ui.link.label_hint"), oldLabel == null ? "" : oldLabel);
		if (oldLabel == null) link.loadDraft();
	}

	/** Une boîte de texte sans cadre, cachée jusqu'à ce que l'application l'affiche. */
	private EditBox box(int x, int y, int w, int max, String hint, String value) {
		// The text area is inset 3 px from the left and 2 px from the top of the given slot, with
		// a fixed 10 px height.
		EditBox b = new EditBox(font, x + 3, y + 2, w - 6, 10, Component.literal(hint));
		b.setBordered(false); b.setMaxLength(max); b.setTextColor(0xFFE6E2D6);
		b.setTextShadow(false); b.setHint(Component.literal(hint).withColor(0xFF5E5E5E));
		b.setValue(value); b.setVisible(false);
		// Registering it makes the widget part of renderables and of the screen's children, so
		// render draws it and the base class routes clicks and keys to it.
		addRenderableWidget(b);
		return b;
	}

	/**
	 * Returning false keeps the game running while the device is open.
	 */
	@Override public boolean isPauseScreen() { return false; }

	@Override
	public void tick() {
		super.tick();
		// Closes once the player no longer carries the device, except in demo mode or while
		// PhotoCapture hides the screen.
		if (!ClientPhoneState.demo && !PhotoCapture.isHiding() && tablet().isEmpty()) onClose();
		// Every tick reaches only the open app.
		current().tick();
	}

	/** Ce que la caméra doit filmer pour l'écran ouvert, ou `null`. */
	FrontCamera.View wantedView() {
		// Demo mode never asks for a camera view.
		if (ClientPhoneState.demo) return null;
		if (app == App.CAMERA) return FrontCamera.view;
		// Outside the camera app, a view is wanted only during an active video call in FRONT mode.
		return VideoCall.callActive() && VideoCall.mode == VideoCall.Mode.FRONT
				? FrontCamera.View.FRONT : null;
	}

	@Override
	public void removed() {
		// The camera view is restored first, then the link app cleans up, before the base class
		// handles removal.
		FrontCamera.restore();
		link.removed();
		super.removed();
	}

	/** Est-ce que le joueur a cette conversation sous les yeux ? */
	public boolean isReading(UUID other) {
		// True only with the messages app open on that exact thread and neither the creating nor
		// the info sub-screen showing.
		return app == App.MESSAGES && other.equals(messages.thread)
				&& !messages.creating && !messages.info;
	}

	// ---------------------------------------------------------------- écrans

	/** Le mod qui manque pour ouvrir cette application, ou `null` si tout va bien. */
	static String missingMod(App app) {
		// Only CALLS can require a mod: when call state is 0 and either voice is off or the voice
		// chat mod is not loaded, the mod name is returned.
		return switch (app) {
			case CALLS -> ClientPhoneState.call.state() == Packets.CALL_IDLE
					&& (!ClientPhoneState.voice || !SyvaLio.isVoicechatLoaded())
					? "Simple Voice Chat" : null;
			default -> null;
		};
	}

	/** Refuse, avec une notice, une application non installée ou à laquelle il manque un mod. */
	static boolean refuseLocked(App app) {
		// The install check comes first, so an app that is both missing and mod-locked shows the
		// install notice.
		if (!AppStore.isInstalled(app)) {
			ClientPhoneState.notice(Tr.t("ui.locked.install", app.title()));
			return true;
		}
		String mod = missingMod(app);
		if (mod != null) {
			ClientPhoneState.notice(Tr.t("ui.locked.missing_mod", app.title(), mod));
			return true;
		}
		return false;
	}

	public void openApp(App next) {
		// A refused switch leaves the current app and scroll untouched.
		if (refuseLocked(next)) return;
		// onLeave runs only on a real change; reopening the same app skips it but still resets and
		// reopens below.
		if (app != next) current().onLeave();
		app = next;
		scroll = 0;
		// All apps are reset, not just the outgoing one, so no sub-screen state survives a switch.
		for (TabletApp a : all) a.reset();
		current().onOpen();
		// Chaque changement d'application redemande l'état au serveur.
		Net.send(new Packets.RequestSync());
	}

	/** L'application affichée. */
	TabletApp current() {
		// Exhaustive switch over App with no default, so a new constant must get a case here.
		return switch (app) {
			case HOME -> home;
			case MESSAGES -> messages;
			case CAMERA -> camera;
			case GALLERY -> gallery;
			case CALLS -> calls;
			case CONTACTS -> contacts;
			case LINK -> link;
			case MUSIC -> music;
			case SNAKE -> snake;
			case SETTINGS -> settings;
			case STORE -> store;
			case STATIONS -> stations;
			case SCHEMATICS -> schematics;
			case GARAGE -> garage;
			case SKILLS -> skills;
			case QUESTS -> quests;
			case SUBMARINE -> submarine;
		};
	}

	// ---------------------------------------------------------------- dessin

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Pas de fond flou ici : on dessine notre propre appareil par-dessus le monde.
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float partialTick) {
		// While PhotoCapture hides the screen nothing is drawn, not even the widgets.
		if (PhotoCapture.isHiding()) return;
		// Sans monde chargé, le panorama sert de fond.
		if (minecraft.level == null) renderPanorama(g, partialTick);
		// The dimming overlay is skipped for the camera and while quickLink is active.
		if (app != App.CAMERA && !link.quickLink) g.fill(0, 0, width, height, 0x66000000);

		// La souris passe dans les coordonnées de l'appareil, comme au clic.
		mouseX = (int) ((mx - ox) / scale);
		// These are the inherited mouse fields, in device pixels; apps use them for hover checks
		// during draw.
		mouseY = (int) ((my - oy) / scale);
		// When fakeMouse is set it replaces the real pointer for the whole frame.
		if (fakeMouse != null) { mouseX = fakeMouse[0]; mouseY = fakeMouse[1]; }
		// Zones are rebuilt by the draw calls below; clearing first drops zones from the previous
		// app or layout.
		hits.clear();
		g.pose().pushPose();
		g.pose().translate(ox, oy, 0);
		// Everything until popPose is drawn in device pixels, translated to ox/oy and scaled.
		g.pose().scale(scale, scale, 1f);
		drawBody(g);
		drawBezel(g);
		// Visibility is set before the app draws, so each box follows the state left by the
		// previous frame's input.
		messageBox.setVisible(app == App.MESSAGES && messages.showsMessageBox());
		groupBox.setVisible(app == App.MESSAGES && messages.showsGroupBox());
		// En téléphone, la boîte de numéro ne s'affiche que le temps d'un ajout.
		numberBox.setVisible(app == App.CONTACTS && (!phone || contacts.phoneAdd));
		radioBox.setVisible(app == App.MUSIC && MusicApp.musicTab == 1);
		labelBox.setVisible(app == App.LINK && link.pickingSlot < 0);
		subBox.setVisible(app == App.SUBMARINE && submarine.showsBox());
		// Une application devenue inaccessible renvoie à l'accueil.
		if (missingMod(app) != null) openApp(App.HOME);
		else if (!AppStore.isInstalled(app) && !gallery.pickingForMessage) openApp(App.HOME);
		// The camera app leaves the screen unfilled so the world shows through.
		if (app != App.CAMERA) g.fill(SX, SY, SX + SW, SY + SH, 0xFF20232A);
		try {
			drawStatusBar(g);
			current().draw(g);
			drawFooter(g);
			// Only these four steps are guarded; an exception stops the rest of them for this
			// frame, but the widgets below and popPose still run.
			drawScreenShade(g);
		} catch (RuntimeException e) {
			// Une app qui plante ne doit pas fermer l'écran : on note l'erreur et on continue.
			lastRenderError = app + ": " + e;
			SyvaLio.LOGGER.error("Erreur d'affichage de l'appli {}", app, e);
		}
		// Widgets get device-space mouse coordinates, matching the device-space positions they
		// were built with.
		for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);
		g.pose().popPose();
		// The notification preview is drawn after popPose, in plain GUI coordinates over the whole
		// window.
		if (ClientPhoneState.demo && Notifier.preview != null) Notifier.render(g, width, height);
	}

	/** Le corps de l'appareil, son antenne et l'objectif de la caméra avant. */
	private void drawBody(GuiGraphics g) {
		// The antenna stands on the TOP strip, 42 px in from the right edge.
		drawAntenna(g, PW - 42, TOP);
		int h = PH - TOP;
		FrameStyle f = FrameStyle.current;
		// -1 when the item is not dyed, otherwise its RGB.
		int shell = shell();
		// En mode caméra, le corps est dessiné en quatre bandes autour de l'écran, qui reste dégagé.
		if (app == App.CAMERA) {
			// Four bands around the screen's 1 px border: top, bottom, left and right, in device
			// coordinates turned into GUI clips by scissor.
			int[][] bands = {{0, TOP, PW, SY - 1}, {0, SY + SH + 1, PW, PH},
					{0, SY - 1, SX - 1, SY + SH + 1}, {SX + SW + 1, SY - 1, PW, SY + SH + 1}};
			for (int i = 0; i < bands.length; i++) {
				int[] b = bands[i];
				scissor(g, b[0], b[1], b[2], b[3]);
				// The full body is drawn each time and clipped to the band; the two flags are true
				// only for the top band and the bottom band respectively.
				f.drawBody(g, 0, TOP, PW, h, shell, i == 0, i == 1);
				g.disableScissor();
			}
		} else {
			f.drawBody(g, 0, TOP, PW, h, shell, true, true);
		}
		// L'objectif, centré dans la bande de 10 px du haut du cadre.
		int cs = 10 >= 10 ? 6 : 4, cam = PW / 2 - cs / 2, cy = TOP + Math.max(1, (10 - 3 - cs) / 2);
		// drawManaged groups the three fills into one batched draw.
		g.drawManaged(() -> {
			g.fill(cam, cy, cam + cs, cy + cs, 0xFF2B1C10);
			g.fill(cam + 1, cy + 1, cam + cs - 1, cy + cs - 1, 0xFF101114);
			g.fill(cam + 2, cy + 2, cam + 3, cy + 3, 0xFF6F97EF); // un point de lumière
		});
	}

	/** Ce que l'antenne dit du réseau. */
	enum AntennaState { ONLINE, EMITTING, NO_VOICE, RINGING, OFFLINE }

	AntennaState antennaState() {
		Packets.CallState call = ClientPhoneState.call;
		// Precedence runs OFFLINE, then RINGING, then EMITTING, then NO_VOICE, then ONLINE: being
		// unsynced outside demo, or jammed, hides every other state.
		if ((!ClientPhoneState.synced && !ClientPhoneState.demo) || ClientPhoneState.jammed) return AntennaState.OFFLINE;
		if (call.state() == Packets.CALL_INCOMING) return AntennaState.RINGING;
		// Call states 3 and 1, any held link key or any entry in LIT all light the antenna.
		if (call.state() == Packets.CALL_ACTIVE || call.state() == Packets.CALL_OUTGOING || !link.heldKeys.isEmpty() || !LIT.isEmpty())
			return AntennaState.EMITTING;
		if (!ClientPhoneState.voice) return AntennaState.NO_VOICE;
		return AntennaState.ONLINE;
	}

	/**
	 * L'antenne : un socle de laiton, une bobine portant une lampe qui change selon l'état, et
	 * une pointe qui s'allume pendant l'émission et clignote pendant la sonnerie.
	 */
	private void drawAntenna(GuiGraphics g, int cx, int baseY) {
		AntennaState st = antennaState();
		// Flips every 400 ms, so a ringing lamp and tip blink about 1.25 times a second.
		boolean blink = (System.currentTimeMillis() / 400) % 2 == 0;
		// Le socle, en trois morceaux de la texture de laiton.
		int bx = cx - 7, by = baseY - 3;
		g.blit(CasingRenderer.BRASS_BLOCK, bx, by, 0, 0, 3, 3, 16, 16);
		g.blit(CasingRenderer.BRASS_BLOCK, bx + 3, by, 3, 0, 8, 3, 16, 16);
		g.blit(CasingRenderer.BRASS_BLOCK, bx + 11, by, 13, 0, 3, 3, 16, 16);
		// La bobine, posée sur le socle, et sa lampe au milieu.
		int coilX = cx - 5, coilY = by - 10;
		g.blit(CasingRenderer.LINK_DETAILS, coilX, coilY, 0, 6, 10, 10, 32, 32);
		// The 5 px lamp sits 2 px in and 3 px down inside the coil.
		int lx = coilX + 2, ly = coilY + 3;
		switch (st) {
			case ONLINE, EMITTING -> g.blit(CasingRenderer.LINK_DETAILS, lx, ly, 27, 0, 5, 5, 32, 32);
			case NO_VOICE -> g.blit(CasingRenderer.PIPES, lx, ly, 10, 4, 5, 5, 32, 32);
			case RINGING -> {
				// Ringing alternates between the rose lamp and the same sprite OFFLINE uses.
				if (blink) g.blit(CasingRenderer.ROSE_LAMP, lx, ly, 6, 6, 5, 5, 16, 16);
				else g.blit(CasingRenderer.LINK_DETAILS, lx, ly, 27, 9, 5, 5, 32, 32);
			}
			case OFFLINE -> g.blit(CasingRenderer.LINK_DETAILS, lx, ly, 27, 9, 5, 5, 32, 32);
		}
		// La pointe qui part de la bobine.
		boolean lit = st == AntennaState.EMITTING || (st == AntennaState.RINGING && blink);
		// The 3 by 10 texture region is stretched to 6 by 20, doubling the tip's size.
		g.blit(lit ? CasingRenderer.ANTENNA_ON : CasingRenderer.ANTENNA_OFF,
				cx - 3, coilY - 19, 6, 20, 0, 0, 3, 10, 16, 16);
		if (lit) g.fill(cx - 4, coilY - 20, cx + 4, coilY - 13, 0x33FF3020); // halo sous la pointe
	}

	/** Le liseré autour de l'écran et, si le style le veut, le nom gravé en bas du cadre. */
	private void drawBezel(GuiGraphics g) {
		// The light and shade lines sit 3 px outside the screen, around the two dark outlines.
		int x0 = SX - 3, y0 = SY - 3, x1 = SX + SW + 3, y1 = SY + SH + 3;
		g.drawManaged(() -> {
			g.fill(x0, y0, x1 - 1, y0 + 1, 0x90402410);
			g.fill(x0, y0 + 1, x0 + 1, y1 - 1, 0x90402410);     // ombre au nord-ouest
			g.fill(x0 + 1, y1 - 1, x1, y1, 0x99FFF4C4);
			g.fill(x1 - 1, y0, x1, y1 - 1, 0x99FFF4C4);          // lumière au sud-est
			g.renderOutline(SX - 2, SY - 2, SW + 4, SH + 4, 0xFF2B1C10);
			g.renderOutline(SX - 1, SY - 1, SW + 2, SH + 2, 0xFF15171B);
		});
		FrameStyle f = FrameStyle.current;
		if (!f.showsName()) return;
		String name = "SYVALIO";
		int nx = PW / 2 - font.width(name) / 2;
		// Centré dans la bande de 15 px du bas du cadre.
		int ny = PH - 15 / 2 - 4;
		text(g, name, nx, ny + 1, ENGRAVE_HI);
		text(g, name, nx, ny, ENGRAVE);
	}

	private void drawScreenShade(GuiGraphics g) {
		// Ombre intérieure en haut et à gauche, reflet en bas et à droite.
		g.drawManaged(() -> {
			g.fill(SX, SY, SX + SW, SY + 1, 0x70000000);
			g.fill(SX, SY + 1, SX + SW, SY + 2, 0x30000000);
			g.fill(SX, SY + 1, SX + 1, SY + SH, 0x70000000);
			g.fill(SX + 1, SY + 2, SX + 2, SY + SH, 0x30000000);
			g.fill(SX + 1, SY + SH - 1, SX + SW, SY + SH, 0x22FFFFFF);
			g.fill(SX + SW - 1, SY + 1, SX + SW, SY + SH - 1, 0x22FFFFFF);
		});
	}

	/**
	 * A notice shows for 5000 ms after lastNoticeAt, and never when its text is empty.
	 */
	private boolean noticeActive() {
		return !ClientPhoneState.lastNotice.isEmpty()
				&& System.currentTimeMillis() - ClientPhoneState.lastNoticeAt < 5000;
	}

	/**
	 * La barre d'état : l'heure, le jour et l'application à gauche ; à droite le nom et le
	 * numéro, ou dans une pastille une notice, l'absence de réseau ou l'écriture en cours.
	 */
	private void drawStatusBar(GuiGraphics g) {
		// Le jour commence à 6 h ; 1 000 ticks font une heure.
		String time = "--:--", day = "";
		if (minecraft.level != null) {
			long t = minecraft.level.getDayTime();
			// One day is 24000 ticks and tick 0 is 06:00; e.g. t = 18500 gives (18 + 6) % 24 = 0
			// hours and 500 * 60 / 1000 = 30 minutes, so 00:30 on day 1.
			time = String.format("%02d:%02d", (t / 1000 + 6) % 24, (t % 1000) * 60 / 1000);
			day = " · " + Tr.t("ui.status.day", t / 24000 + 1);
		} else if (ClientPhoneState.demo) {
			// Demo mode with no world uses fixed sample values.
			time = "08:15";
			day = " · " + Tr.t("ui.status.day", 142);
		}
		String left = time + day + "  ·  " + app.title().toUpperCase();
		// Nom d'abord, numéro en second.
		String me = (ClientPhoneState.name.isEmpty() ? "" : ClientPhoneState.name + " · ") + ClientPhoneState.number;
		if (app == App.CAMERA) {
			// En mode caméra, la barre se pose sur l'image.
			g.fill(SX, SY, SX + SW, SY + 12, 0x88000000);
			small(g, left, SX + 4, SY + 3, 0xFFFFFFFF);
			small(g, me, SX + SW - 4 - smallWidth(me), SY + 3, 0xFFFFFFFF);
			return;
		}
		int S = STATUS_H;
		statusBack(g, SX, SY, SW, S);
		boolean notice = noticeActive(),
				// La notice passe avant le bandeau « sans réseau ».
				noNetwork = !notice && ClientPhoneState.jammed,
				warn = !notice && (noNetwork || (app == App.LINK && link.writing));
		String right = notice ? ClientPhoneState.lastNotice
				: noNetwork ? Tr.t("ui.status.no_network")
				: warn ? Tr.t("ui.status.writing", Tr.t(link.quickLink ? "ui.status.writing_quit" : "ui.status.writing_stop"))
				: me;
		boolean pill = notice || warn;
		int pad = pill ? 10 : 0;
		// Normal font is used only when both texts, the pill padding and 20 px of spacing fit in
		// SW; otherwise both sides drop to the small font.
		boolean big = font.width(left) + font.width(right) + pad + 20 <= SW;
		int lw = big ? font.width(left) : smallWidth(left);
		// Si rien ne tient : à gauche l'heure seule, à droite le texte tronqué.
		if (!big && smallWidth(right) + pad + lw + 16 > SW) {
			left = time;
			lw = smallWidth(left);
			right = ellipsize(right, SW - lw - pad - 16);
		}
		int rw = big ? font.width(right) : smallWidth(right);
		// Right text ends 7 px before the screen's right edge.
		int rx = SX + SW - 7 - rw;
		if (pill) {
			int bg = warn ? 0xFFC8281E : STATUS_INK;
			// The pill runs from 6 px left of the text to the right edge, with a darker top line
			// and left line for depth.
			g.fill(rx - 6, SY + 1, SX + SW - 1, SY + S - 1, bg);
			g.fill(rx - 6, SY + 1, SX + SW - 1, SY + 2, darken(bg));
			g.fill(rx - 6, SY + 2, rx - 5, SY + S - 1, darken(bg));
		}
		// Notices are yellow, warnings white on red, and plain identity text uses the status ink.
		int rc = notice ? 0xFFFFEB8C : warn ? 0xFFFFFFFF : STATUS_INK;
		if (big) {
			text(g, left, SX + 7, SY + 3, STATUS_INK);
			text(g, right, rx, SY + 3, rc);
		} else {
			small(g, left, SX + 7, SY + 4, STATUS_INK);
			small(g, right, rx, SY + 4, rc);
		}
	}

	/** En mode caméra, les raccourcis flottent sur l'image, en bas. */
	private void drawFooter(GuiGraphics g) {
		if (app != App.CAMERA) return;
		int y = SY + SH - 11;
		g.fill(SX, y - 2, SX + SW, SY + SH, 0x88000000);
		String hint = Tr.t(FrontCamera.view.thirdPerson() ? "ui.camera.hint_third" : "ui.camera.hint_eyes");
		// The camera hint is cut to the screen width minus 8 px.
		small(g, fit(hint, SW - 8), SX + 4, y, 0xFFFFFFFF);
		if (noticeActive()) {
			String n = ClientPhoneState.lastNotice;
			// The notice box is sized to its text plus 8 px and sits at the right of the footer
			// strip.
			int w = smallWidth(n) + 8;
			g.fill(SX + SW - w - 3, y - 2, SX + SW - 2, y + 8, 0xEE15171B);
			small(g, n, SX + SW - w + 1, y, 0xFFE3B357);
		}
	}

	/**
	 * Une icône d'appli, agrandie d'un nombre entier de pixels d'écran par texel et calée sur
	 * la grille des pixels d'écran, pour rester nette.
	 */
	void appIcon(GuiGraphics g, App app, int x, int y, int size) {
		ResourceLocation tex = AppIcons.texture(app);
		if (tex == null) return;
		// Physical pixels per device pixel: GUI scale times the screen's own scale.
		double gs = Minecraft.getInstance().getWindow().getGuiScale() * scale;
		// Whole physical pixels per texel, at least 1; e.g. size 20 at 3 physical pixels per
		// device pixel gives floor(20 * 3 / 16) = 3.
		int texel = Math.max(1, (int) Math.floor(size * gs / 16));
		// The texel size back in device units: 3 / 3 = 1.0, so the 16 px icon draws 16 device
		// pixels wide, centred in the 20 px slot with 2 px each side.
		float cell = (float) (texel / gs);
		// The corner is rounded to a multiple of 1 / gs so every texel edge falls on a physical
		// pixel.
		float ox = (float) (Math.round((x + (size - 16 * cell) / 2f) * gs) / gs);
		float oy = (float) (Math.round((y + (size - 16 * cell) / 2f) * gs) / gs);
		g.pose().pushPose();
		g.pose().translate(ox, oy, 0);
		g.pose().scale(cell, cell, 1f);
		RenderSystem.enableBlend();
		g.blit(tex, 0, 0, 0, 0, 16, 16, 16, 16);
		g.pose().popPose();
	}

	/**
	 * Draws a 4 px track of height h for a list of size items with visible shown and first at the
	 * top, and makes each scroll step clickable.
	 */
	void scrollBar(GuiGraphics g, int x, int y, int h, int size, int visible, int first) {
		g.fill(x, y, x + 4, y + h, 0xFF15171B);
		// Thumb height is proportional but at least 8; e.g. h 60, size 10, visible 4 gives 24.
		int thumbH = Math.max(8, h * visible / size);
		int max = size - visible;
		// With max 6 and first 3 the thumb sits at y + 36 * 3 / 6 = y + 18; a list that fits
		// leaves it at the top.
		int ty = y + (max <= 0 ? 0 : (h - thumbH) * first / max);
		// The thumb is highlighted while the pointer is in a zone 2 px wider than the track on
		// each side.
		g.fill(x, ty, x + 4, ty + thumbH, inside(x - 2, y, 8, h) ? 0xFFFFEB8C : 0xFFE3B357);
		g.fill(x, ty, x + 1, ty + thumbH, 0xFF9E6947);
		// Chaque palier de la barre est cliquable.
		for (int i = 0, m = Math.max(1, max + 1); i < m; i++) {
			final int seg = i;
			int sy = y + h * i / (max + 1), sh = Math.max(1, h / (max + 1));
			hit(x - 2, sy, 8, sh, () -> scroll = seg);
		}
	}

	// ---------------------------------------------------------------- aides

	int areaTop() { return SY + STATUS_H; }
	/**
	 * 2 px above the screen's bottom edge, the same row as CY2.
	 */
	int areaBottom() { return SY + SH - 2; }

	/** Le fond de la zone sous la barre d'état. */
	void stone(GuiGraphics g) { background(g, SX, areaTop(), SW, SY + SH - areaTop()); }

	/**
	 * Découpe donnée en coordonnées de l'appareil, convertie en coordonnées d'interface.
	 * Les bords de fin sont arrondis vers le haut pour ne pas perdre la dernière colonne.
	 */
	void scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
		// Device corners become GUI corners using ox, oy and scale; starts are truncated and ends
		// rounded up.
		g.enableScissor((int) (ox + x1 * scale), (int) (oy + y1 * scale),
				(int) Math.ceil(ox + x2 * scale), (int) Math.ceil(oy + y2 * scale));
	}

	/** Confirmation en deux clics : le même objet, dans les quatre secondes. */
	boolean asked(Object what) {
		// Needs the same object, by equals, and less than 4000 ms since the last ask.
		return what.equals(confirm) && System.currentTimeMillis() - confirmAt < 4000;
	}

	/** Retourne `true` si ce clic-ci valide la demande précédente. */
	boolean ask(Object what) {
		// First call stores the object and returns false; a second call with an equal object
		// within 4 s returns true and clears it, so a third starts over.
		boolean sure = asked(what);
		confirm = sure ? null : what;
		// The time is reset on every call, even a confirming one.
		confirmAt = System.currentTimeMillis();
		return sure;
	}

	// ---------------------------------------------------------------- fichiers déposés

	@Override
	public void onFilesDrop(List<Path> files) {
		// Un dépôt sur l'écran ouvre la galerie, sauf si l'on y choisit déjà une photo.
		if (!gallery.pickingForMessage && app != App.GALLERY) openApp(App.GALLERY);
		// The files are imported even if the gallery was not opened here.
		PhotoImport.files(files);
	}

	// ---------------------------------------------------------------- accès données

	TabletBindings bindings() {
		// Demo mode reads sample bindings instead of an item.
		if (ClientPhoneState.demo) return ClientPhoneState.demoBindings;
		ItemStack t = minecraft == null ? ItemStack.EMPTY : Tablets.findTablet(minecraft.player);
		// No device, or a device without the component, gives TabletBindings.EMPTY.
		return t.isEmpty() ? TabletBindings.EMPTY : t.getOrDefault(ModComponents.BINDINGS.get(), TabletBindings.EMPTY);
	}

	/** L'appareil porté par le joueur, ou une pile vide. */
	ItemStack tablet() {
		if (minecraft == null || minecraft.player == null) return ItemStack.EMPTY;
		return Tablets.find(minecraft.player);
	}

	// ---------------------------------------------------------------- widgets communs

	/** Une rangée d'onglets. Renvoie `y` après elle. */
	int tabRow(GuiGraphics g, String[] labels, int sel, int x, int y, int w, IntConsumer pick) {
		if (!phone) {
			int tx = x;
			for (int i = 0; i < labels.length; i++) {
				final int tab = i;
				int tw = font.width(labels[i]) + 16;
				createButton(g, labels[i], tx, y, tw, 14, i == sel ? 72 : 0, () -> pick.accept(tab));
				tx += tw + 3;
			}
			return y + 18;
		}
		// En téléphone, les onglets se rangent par deux.
		int cols = Math.min(2, labels.length), cw = (w - 3 * (cols - 1)) / cols;
		for (int i = 0; i < labels.length; i++) {
			final int tab = i;
			int cx = x + (i % cols) * (cw + 3), cy = y + (i / cols) * 17;
			createButton(g, fit(labels[i], cw - 8), cx, cy, cw, 14, i == sel ? 72 : 0, () -> pick.accept(tab));
		}
		return y + ((labels.length + cols - 1) / cols) * 17 + 1;
	}

	/** « < Retour » et, à droite, un titre éventuel. Renvoie `top` après la rangée. */
	int backRow(GuiGraphics g, int x, int top, int w, String title, Runnable back) {
		String b = "< " + Tr.t("ui.gallery.back");
		int bw = font.width(b) + 12;
		button(g, b, x, top, bw, 14, false, back);
		if (title == null || title.isEmpty()) return top + 17;
		text(g, fit(title, w - bw - 8), x + bw + 6, top + 3, 0xFFE3B357);
		return top + 17;
	}

	/** Vrai si l'appareil porté est un téléphone plutôt qu'une tablette. */
	boolean isPhone() {
		if (ClientPhoneState.demo) return ClientPhoneState.demoPhone;
		ItemStack t = tablet();
		// With no device at all this is false, so the tablet layout is used.
		return !t.isEmpty() && !Tablets.isTablet(t);
	}

	/** La couleur teinte de l'appareil, ou -1 s'il n'est pas teint. */
	int shell() {
		if (ClientPhoneState.demo) return ClientPhoneState.demoShell;
		DyedItemColor c = tablet().get(DataComponents.DYED_COLOR);
		// The alpha byte is masked off, so a dyed device never returns -1.
		return c == null ? -1 : c.rgb() & 0xFFFFFF;
	}

	// ---------------------------------------------------------------- navigation

	/** Coordonnées d'écran vers celles de l'appareil. */
	private double tx(double mx) { return (mx - ox) / scale; }

	private double ty(double my) { return (my - oy) / scale; }

	@Override
	public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
		// Horizontal-only scrolling goes to the base class untouched.
		if (scrollY == 0) return super.mouseScrolled(mx, my, scrollX, scrollY);
		int dir = scrollY > 0 ? 1 : -1;
		// The app gets the device x and the direction first; if it declines, wheel up lowers
		// scroll by one, never below 0.
		if (!current().scrolled(tx(mx), dir)) scroll = Math.max(0, scroll - dir);
		return true;
	}

	/** Borne le défilement au contenu et le renvoie. */
	int clampScroll(int size, int visible) {
		// Upper bound is size - visible, 0 when the list fits; e.g. size 10, visible 4 allows 0 to
		// 6.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, size - visible)));
		return scroll;
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		double px = tx(mx), py = ty(my);
		// Les zones cliquables, de la dernière dessinée (au premier plan) à la première.
		if (button == 0) for (int i = hits.size() - 1; i >= 0; i--) {
			TabletUi.Hit h = hits.get(i);
			if (h.contains(px, py)) {
				minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
				// Focus is dropped so a text box stops taking keys once a zone is clicked.
				setFocused(null);
				// Cleared before the action runs since it may switch app; the next render rebuilds
				// the list.
				hits.clear(); // un clic peut changer d'écran
				h.action().run();
				return true;
			}
		}
		// Only the left button reaches the app's own press handler, and only when no zone matched.
		if (button == 0 && current().mousePressed(px, py)) return true;
		// Device coordinates are passed on so the widgets, built in device space, test the right
		// spot.
		boolean handled = super.mouseClicked(px, py, button);
		if (!handled) setFocused(null);
		// Un clic dans le vide en mode caméra : on vise en glissant tant qu'il est maintenu.
		if (!handled && app == App.CAMERA) camera.aiming = true;
		// An unhandled click in the camera app is still reported as handled, because aiming has
		// just been set.
		return handled || camera.aiming;
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		// Aiming stops on any button release, before the app sees it.
		camera.aiming = false;
		if (button == 0 && current().mouseReleased(tx(mx), ty(my))) return true;
		return super.mouseReleased(tx(mx), ty(my), button);
	}

	/**
	 * En mode caméra, glisser tourne le joueur selon la sensibilité de la souris ; en vue de
	 * face, le tangage est inversé.
	 */
	@Override
	public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
		if (camera.aiming && app == App.CAMERA && minecraft.player != null) {
			double k = minecraft.getWindow().getGuiScale()
					* (0.6 + minecraft.options.sensitivity().get()) * 1.2;
			// The vertical turn is flipped for third-person views other than BACK.
			double sy = FrontCamera.view.thirdPerson() && FrontCamera.view != FrontCamera.View.BACK ? -1 : 1;
			minecraft.player.turn(dx * k, dy * k * sy);
			return true;
		}
		// Outside camera aiming, positions and deltas are turned into device pixels for the
		// widgets.
		return super.mouseDragged(tx(mx), ty(my), button, dx / scale, dy / scale);
	}

	/** Remonte d'un cran : sous-écran d'abord, accueil ensuite, fermeture en dernier. */
	private void back() {
		// Sub-screens are asked in a fixed order, then the open app; the first that handles back
		// stops the chain, so only one level is undone.
		if (link.back() || gallery.back() || calls.back() || messages.back() || current().back()) return;
		if (gallery.pickingForMessage) {
			gallery.pickingForMessage = false;
			// Back from a message photo pick returns straight to messages without openApp, so no
			// reset and no sync.
			app = App.MESSAGES;
		} else if (app != App.HOME) {
			openApp(App.HOME);
		} else {
			onClose();
		}
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (current().keyPressed(keyCode, scanCode, modifiers)) return true;

		// Key 256 is Escape in GLFW; on the home screen it first goes to the home app's own back
		// handler.
		if (keyCode == 256 && app == App.HOME && home.back()) return true;
		// Escape steps back only when no widget has focus; with a focused text box it falls
		// through to unfocus it.
		if (keyCode == 256 && app != App.HOME && getFocused() == null) {
			back();
			return true;
		}

		if (getFocused() instanceof EditBox eb && eb.isFocused()) {
			// Échap dans un champ de texte lui retire seulement le focus.
			if (keyCode == 256) { setFocused(null); return true; }
			return super.keyPressed(keyCode, scanCode, modifiers);
		}

		// La touche d'inventaire ne ferme pas l'écran.
		if (minecraft.options.keyInventory.matches(keyCode, scanCode)) return true;

		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	/** Oublie les touches tenues de la liaison. */
	void releaseHeldKeys() {
		link.heldKeys.clear();
	}

	/** Les touches relâchées vont d'abord à l'application. */
	@Override
	public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		if (current().keyReleased(keyCode, scanCode, modifiers)) return true;
		return super.keyReleased(keyCode, scanCode, modifiers);
	}

	/** Les caractères tapés vont d'abord à l'application. */
	@Override
	public boolean charTyped(char c, int modifiers) {
		if (current().charTyped(c, modifiers)) return true;
		return super.charTyped(c, modifiers);
	}

	// ---------------------------------------------------------------- démonstration et tests

	void demoSelect(UUID threadId, String key) {
		// Demo and test hooks below write app state directly, with no install check or reset.
		messages.thread = threadId;
		if (key != null) {
			link.selectedKey = key;
			// Choosing a key also reloads that key's link draft.
			link.loadDraft();
		}
	}

	void demoReport(UUID other) {
		messages.reporting = other;
	}

	void demoGroup(UUID... members) {
		// Members are added to the calls group without clearing existing ones.
		calls.group.addAll(List.of(members));
	}

	void demoShots(boolean on) {
		gallery.browsingShots = on;
		// Turning screenshot browsing on also refreshes the screenshot list.
		if (on) Screenshots.refresh();
	}

	void demoView(String photo) {
		gallery.viewPhoto = photo;
	}

	void demoState(int pick, String sendPhoto, String attached) {
		link.pickingSlot = pick;
		gallery.photoToSend = sendPhoto;
		// A null attachment keeps the pending photo that is already there.
		if (attached != null) messages.pendingPhoto = attached;
	}

	App currentApp() {
		return app;
	}

	void testShoot() {
		camera.shoot();
	}

	void startQuickLink() {
		link.startQuickLink();
	}

	void setWriting(boolean on) {
		link.setWriting(on);
	}
}
