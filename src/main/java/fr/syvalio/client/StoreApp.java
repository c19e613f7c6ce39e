/*
 * Draws the store catalogue from AppStore.offer() as a scrolling list, each row with an icon,
 * title, NEW tag, description or missing-mod warning, and an action button. The app being
 * installed shows a progress bar instead of its button, and install clicks do nothing while
 * another install is running. Uninstalling takes two clicks through the screen's ask mechanism,
 * and AppStore.markSeen() runs after every draw, once the NEW tags have been drawn.
 */
package fr.syvalio.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/** App Store : catalogue des apps à installer ou désinstaller. */
final class StoreApp extends TabletApp {

    StoreApp(TabletScreen s) {
        super(s);
    }

    @Override
    void draw(GuiGraphics g) {
        s.stone(g);
        int top = s.areaTop() + 4, bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6, w = s.SW - 12;
        TabletScreen.App busy = AppStore.installing();
        long count = AppStore.offer().stream().filter(AppStore::isInstalled).count();
        String heading = Tr.t("ui.store.apps");
        s.text(g, heading, x0, top + 3, 0xFFE3B357);
        s.small(g, Tr.n("ui.store.installed", (int) count, AppStore.offer().size()),
                x0 + font.width(heading) + 6, top + 4, 0xFFA8A69C);

        // hauteur des rangs adaptée à la place disponible
        List<TabletScreen.App> offer = AppStore.offer();
        int y = top + 18, avail = bottom - y;
        // Row height follows the space: avail 200 gives 200 / 7 - 3 = 25, while avail 140 gives 17
        // and is raised to 20.
        int rowH = Math.max(20, Math.min(28, avail / 7 - 3));
        int step = rowH + 3;
        // The +3 accounts for the last row needing no gap; e.g. avail 200 with step 28 gives 203 /
        // 28 = 7 rows.
        int rows = Math.max(1, (avail + 3) / step);
        int skip = s.clampScroll(offer.size(), rows);
        int listW = w;
        // The scroll bar takes 6 px only when the catalogue overflows.
        if (offer.size() > rows) {
            listW -= 6;
            s.scrollBar(g, x0 + listW + 2, y, rows * step - 3, offer.size(), rows, skip);
        }
        for (TabletScreen.App a : offer.subList(skip, Math.min(offer.size(), skip + rows))) {
            boolean on = AppStore.isInstalled(a);
            String mod = TabletScreen.missingMod(a);
            s.appIcon(g, a, x0, y, rowH);
            if (!on) g.fill(x0, y, x0 + rowH, y + rowH, 0x70101114); // icône assombrie si non installée
            int bx = x0 + rowH + 2, bw = listW - rowH - 2;
            s.bar(g, bx, y, bw, rowH);
            // At heights under 24 the title is centred, e.g. 20 gives (20 - 8) / 2 = 6, because no
            // description line is drawn.
            int ty = y + (rowH >= 24 ? 3 : (rowH - 8) / 2); // titre en haut si la description tient
            s.text(g, a.title(), bx + 10, ty, 0xFFE6E2D6);
            if (AppStore.isNew(a)) { // étiquette NEW après le titre
                int nx = bx + 14 + font.width(a.title());
                String fresh = Tr.t("ui.store.new");
                g.fill(nx - 2, ty - 1, nx + s.smallWidth(fresh) + 2, ty + 8, 0xFFC8281E);
                s.small(g, fresh, nx, ty + 1, 0xFFFFFFFF);
            }
            // A missing mod replaces the description and is drawn in red.
            String desc = mod != null ? Tr.t("ui.store.needs_mod", mod) : AppStore.description(a);
            int btnW = 78;
            if (rowH >= 24)
                s.small(g, s.ellipsize(desc, bw - btnW - 24), bx + 10, ty + 11,
                        mod != null ? 0xFFFF7A66 : 0xFFA8A69C);

            // bouton à droite : progression, désinstallation avec confirmation, ou installation
            int ax = bx + bw - btnW - 4, ay = y + (rowH - 16) / 2;
            if (a == busy) {
                g.fill(ax, ay + 5, ax + btnW, ay + 11, 0xFF15171B);
                // The fill width scales with AppStore.progress().
                g.fill(ax + 1, ay + 6, ax + 1 + (int) ((btnW - 2) * AppStore.progress()),
                        ay + 10, 0xFF74C25A); // barre de progression
                String inst = Tr.t("ui.store.installing");
                s.small(g, inst, ax + btnW / 2 - s.smallWidth(inst) / 2, ay - 2, 0xFFA8A69C);
            } else if (on) {
                String l = s.asked(a) ? Tr.t("ui.common.sure") : Tr.t("ui.store.uninstall");
                s.createButton(g, l, ax, ay, btnW, 16, 0, () -> { // deuxième clic pour confirmer
                    if (s.ask(a)) AppStore.uninstall(a);
                });
            } else {
                s.createButton(g, Tr.t("ui.store.install"), ax, ay, btnW, 16, busy == null ? 72 : 0, () -> {
                    // Checked again at click time, since an install may have started after this
                    // frame was drawn.
                    if (AppStore.installing() == null) {
                        AppStore.install(a);
                        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2F));
                    }
                });
            }
            y += step;
        }
        AppStore.markSeen();
    }
}
