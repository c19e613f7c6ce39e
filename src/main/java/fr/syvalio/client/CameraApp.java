/*
 * Draws the camera tab: a viewfinder overlay, a view switch, a shutter and, when the gallery is
 * installed, shortcuts to it and to the last photo taken. Scrolling zooms only in third-person
 * views, but the scroll is always consumed. shoot does nothing in demo mode. Otherwise it converts
 * the viewfinder rectangle from tablet GUI units to window pixels, passes it to PhotoCapture and
 * plays a sound.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/** Appareil photo : viseur, choix de la vue et prise de vue. */
final class CameraApp extends TabletApp {
    boolean aiming;

    CameraApp(TabletScreen s) { super(s); }

    @Override
    boolean scrolled(double px, int dir) {
        if (FrontCamera.view.thirdPerson())
            FrontCamera.zoom(dir);
        // Returns true even when no zoom happens, so the scroll is never passed on.
        return true;
    }

    @Override
    void draw(GuiGraphics g) {
        int top = s.SY + 12;
        int bottom = s.SY + s.SH - 13;
        g.drawManaged(() -> viewfinder(g, top, bottom));

        // Bandeau : vue et distance de la caméra
        FrontCamera.View v = FrontCamera.view;
        if (v.thirdPerson()) {
            // The distance is rounded to the nearest half metre. Example: 3.3 becomes 6.6, which
            // rounds to 7, giving 3.5.
            String badge = v.label().toUpperCase() + " · "
                    + Math.round(FrontCamera.distance * 2) / 2.0 + " m";
            g.fill(s.SX + 6, top + 24, s.SX + 12 + s.smallWidth(badge), top + 36, 0x99000000);
            s.small(g, badge, s.SX + 9, top + 27, 0xFFE3B357);
        }

        // Bouton de changement de vue
        String flip = Tr.t("ui.camera.view", v.label());
        int fw = font.width(flip) + 14;
        // In the phone layout the view button sits one row higher, at bottom-46, above the row at
        // bottom-24 that holds the shutter and gallery buttons.
        s.button(g, flip, s.SX + s.SW / 2 - fw / 2,
                s.phone ? bottom - 46 : bottom - 24, fw, 18, false,
                () -> FrontCamera.view = FrontCamera.view.next());

        s.button(g, Tr.t("ui.camera.shoot"), s.SX + s.SW - 74, bottom - 24, 68, 18, true, this::shoot);
        // Raccourcis vers la galerie seulement si elle est installée.
        if (!AppStore.isInstalled(TabletScreen.App.GALLERY))
            return;
        s.button(g, Tr.t("ui.app.gallery"), s.SX + 6, bottom - 24, 44, 18, false,
                () -> s.openApp(TabletScreen.App.GALLERY));
        if (!ClientPhoneState.lastTakenPhoto.isEmpty()) {
            PhotoCache.Entry e = PhotoCache.get(ClientPhoneState.lastTakenPhoto);
            g.fill(s.SX + 53, bottom - 25, s.SX + 87, bottom - 5, 0xFFFFFFFF);
            s.drawPhoto(g, e, s.SX + 54, bottom - 24, 32, 18);
            String id = ClientPhoneState.lastTakenPhoto;
            // The thumbnail opens the gallery directly on this photo by setting s.app and
            // gallery.viewPhoto.
            s.hit(s.SX + 53, bottom - 25, 34, 20, () -> { s.app = TabletScreen.App.GALLERY; s.gallery.viewPhoto = id; });
        }
    }

    /** Viseur : coins repères et règle des tiers. */
    private void viewfinder(GuiGraphics g, int top, int bottom) {
        int c = 0xFFFFFFFF;
        // Each entry is a corner point followed by x and y direction signs. The min and max calls
        // normalise the rectangles, so negative directions still draw a 14×2 arm and a 2×14 arm.
        int[][] corners = {{s.SX + 6, top + 6, 1, 1}, {s.SX + s.SW - 6, top + 6, -1, 1},
                {s.SX + 6, bottom - 6, 1, -1}, {s.SX + s.SW - 6, bottom - 6, -1, -1}};
        for (int[] k : corners) {
            g.fill(Math.min(k[0], k[0] + 14 * k[2]), Math.min(k[1], k[1] + 2 * k[3]),
                    Math.max(k[0], k[0] + 14 * k[2]), Math.max(k[1], k[1] + 2 * k[3]), c);
            g.fill(Math.min(k[0], k[0] + 2 * k[2]), Math.min(k[1], k[1] + 14 * k[3]),
                    Math.max(k[0], k[0] + 2 * k[2]), Math.max(k[1], k[1] + 14 * k[3]), c);
        }
        for (int i = 1; i < 3; i++) { // règle des tiers
            g.fill(s.SX + s.SW * i / 3, top, s.SX + s.SW * i / 3 + 1, bottom, 0x40FFFFFF);
            g.fill(s.SX, top + (bottom - top) * i / 3, s.SX + s.SW, top + (bottom - top) * i / 3 + 1, 0x40FFFFFF);
        }
    }

    /** Demande la capture de la zone du viseur, en pixels de fenêtre. */
    void shoot() {
        if (ClientPhoneState.demo)
            return;
        Window win = minecraft.getWindow();
        // gs multiplies the window's GUI scale by the tablet scale. Example: a GUI scale of 2, a
        // tablet scale of 1.5 and SW 200 give a capture width of 600 px.
        double gs = win.getGuiScale() * s.scale; // GUI → pixels réels
        int top = s.SY + 12, bottom = s.SY + s.SH - 13; // viseur sans barres
        // The origin adds the tablet offset to SX scaled by s.scale, then converts the sum to
        // window pixels.
        int px = (int) ((s.ox + s.SX * s.scale) * win.getGuiScale());
        int py = (int) ((s.oy + top * s.scale) * win.getGuiScale());
        PhotoCapture.request(px, py, (int) (s.SW * gs), (int) ((bottom - top) * gs));
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.4F));
    }
}
