/*
 * Draws the tablet's settings screen again on every frame. draw paints the background and a tab
 * row, then uses the static settingsTab to pick one of four panel painters. Each painter lays out
 * rows from the top down with a running y cursor. It hands click callbacks to the screen through
 * s.button and s.hit. Those callbacks change the static fields of NotifSettings, MusicSettings,
 * Wallpaper or HomeLayout and call save on the spot. Between frames only settingsTab and
 * rowsBottom carry state; everything else is worked out again during the draw.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.syvalio.network.Packets;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The settings app : general, notification, music and wallpaper tabs.
 */
final class SettingsApp extends TabletApp {

    SettingsApp(TabletScreen s) {
        super(s);
    }

    /** Translation keys of the settings tabs, in tab order. */
    private static final String[] SETTINGS_TABS = {
            "ui.settings.tab.general", "ui.settings.tab.notifications",
            "ui.settings.tab.music", "ui.settings.tab.wallpaper"};
    /** Remembered for the session. */
    static int settingsTab = 0;

    @Override
    void draw(GuiGraphics g) {
        s.stone(g);
        int top = s.areaTop() + 4;
        int x0 = s.SX + 6;
        // The tab keys go through Tr.t on every draw rather than being cached. The click callback
        // only writes settingsTab, so the new panel shows from the next frame on.
        int y = s.tabRow(g, java.util.Arrays.stream(SETTINGS_TABS).map(Tr::t).toArray(String[]::new),
                settingsTab, x0, top, s.SW - 12, tab -> settingsTab = tab);

        // Any value other than 1, 2 or 3, including the initial 0, falls through to the general
        // panel.
        switch (settingsTab) {
            case 1 -> drawNotifSettings(g, y);
            case 2 -> drawMusicSettings(g, y);
            case 3 -> drawWallpaperSettings(g, y);
            default -> drawGeneralSettings(g, y);
        }
    }

    /** Ringtones + the volume / mode / hide-preview switches. */
    private void drawNotifSettings(GuiGraphics g, int top) {
        // Called before any NotifSettings field is read on this panel.
        NotifSettings.load();
        int bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6;
        int w = s.SW - 12;
        int y = top;

        // One row per Kind. The switch below is a switch expression without a default, so adding a
        // Kind will not compile until it gets a label case here.
        for (NotifSettings.Kind k : NotifSettings.Kind.values()) {
            String label = switch (k) {
                case MESSAGE -> Tr.t("ui.settings.sound.message");
                case CALL -> Tr.t("ui.settings.sound.call");
                case SYSTEM -> Tr.t("ui.settings.sound.system");
            };
            String id = NotifSettings.sound(k);

            // Listen + prev/next, laid end to end on the right.
            int listenW = font.width(Tr.t("ui.settings.listen")) + 12;
            int arrow = 16;
            int nameW = Math.min(150, w / 3);
            int right = x0 + w;
            // Controls are packed right to left: listen button, 4px gap, ">" arrow, name bar, "<"
            // arrow, 4px gap. For example, with w=388, a 52px listen button and
            // nameW=min(150,129)=129, ax is right-221 and the label bar keeps 388-225=163px.
            int ax = right - listenW - 4 - arrow * 2 - nameW - 4;
            settingBar(g, x0, y, ax - x0 - 4, label);
            // The arrows step from id as it was read in this frame, and setSound both saves the
            // result and plays it as a preview.
            s.button(g, "<", ax, y, arrow, 18, false, () -> setSound(k, SoundBank.next(id, -1)));
            s.bar(g, ax + arrow + 2, y, nameW, 18);
            String name = SoundBank.label(id);
            // The name is centred on the width it is actually drawn at. fit caps it at nameW-10,
            // so the offset uses min(width, nameW-10).
            s.text(g, s.fit(name, nameW - 10), ax + arrow + 2 + nameW / 2 - Math.min(font.width(name), nameW - 10) / 2, y + 5, 0xFFE3B357);
            s.button(g, ">", ax + arrow + 4 + nameW, y, arrow, 18, false, () -> setSound(k, SoundBank.next(id, 1)));
            s.button(g, Tr.t("ui.settings.listen"), right - listenW, y, listenW, 18, false,
                    () -> SoundBank.play(NotifSettings.sound(k), NotifSettings.volume));
            y += 20;
        }

        // Volume, one row, value between the two buttons.
        int pct = Math.round(NotifSettings.volume * 100f);
        // Lays out 84px at the right edge: "-" at vx (16 wide), value bar at vx+20 (44 wide,
        // centred at vx+42), "+" at vx+68 ending exactly at x0+w.
        int vx = x0 + w - 16 - 4 - 44 - 4 - 16;
        settingBar(g, x0, y, vx - x0 - 4, Tr.t("ui.settings.notif_volume"));
        // Steps of 0.1 are clamped and rounded by setVolume, so repeated presses cannot drift off
        // the tenths.
        s.button(g, "-", vx, y, 16, 18, false, () -> setVolume(NotifSettings.volume - 0.1f));
        s.bar(g, vx + 20, y, 44, 18);
        centeredText(g, pct + " %", vx + 42, y + 5, 0xFFE3B357);
        s.button(g, "+", vx + 68, y, 16, 18, false, () -> setVolume(NotifSettings.volume + 0.1f));
        y += 20;

        // Notification mode : the button cycles through the modes.
        String mode = NotifSettings.mode.label();
        // The mode button is at least 110px wide and grows with its label.
        int mw = Math.max(110, font.width(mode) + 16);
        // The bar's caption changes with NotifSettings.quiet().
        settingBar(g, x0, y, w - mw - 4, NotifSettings.quiet()
                ? Tr.t("ui.settings.mode_quiet") : Tr.t("ui.settings.mode"));
        // The button is drawn highlighted whenever the mode is not NORMAL.
        s.button(g, mode, x0 + w - mw, y, mw, 18, NotifSettings.mode != NotifSettings.Mode.NORMAL, () -> {
            var all = NotifSettings.Mode.values();
            // Cycles by ordinal and wraps from the last mode back to the first, so any Mode
            // constant added joins the cycle in declaration order.
            NotifSettings.mode = all[(NotifSettings.mode.ordinal() + 1) % all.length];
            NotifSettings.save();
        });
        y += 20;

        String prev = NotifSettings.hidePreview ? Tr.t("ui.settings.hidden") : Tr.t("ui.settings.shown");
        settingBar(g, x0, y, w - 84, Tr.t("ui.settings.preview"));
        s.button(g, prev, x0 + w - 80, y, 80, 18, NotifSettings.hidePreview, () -> {
            NotifSettings.hidePreview = !NotifSettings.hidePreview;
            NotifSettings.save();
        });
        y += 20;

        // Skill toasts, only offered when there are skills.
        if (SkillsData.any()) {
            String on = NotifSettings.skills ? Tr.t("ui.settings.on") : Tr.t("ui.settings.off");
            settingBar(g, x0, y, w - 84, Tr.t("ui.settings.skills_notif"));
            s.button(g, on, x0 + w - 80, y, 80, 18, NotifSettings.skills, () -> {
                NotifSettings.skills = !NotifSettings.skills;
                NotifSettings.save();
            });
            y += 20;
        }

        // Quest toasts, only offered when quests are available.
        if (QuestsData.available()) {
            String on = NotifSettings.quests
                    ? Tr.t("ui.settings.on") : Tr.t("ui.settings.off");
            settingBar(g, x0, y, w - 84, Tr.t("ui.settings.quests_notif"));
            s.button(g, on, x0 + w - 80, y, 80, 18, NotifSettings.quests, () -> {
                NotifSettings.quests = !NotifSettings.quests;
                NotifSettings.save();
            });
            y += 20;
        }

        // Submarine warnings : one switch per severity.
        if (SubmarineInfo.available()) {
            // Each key serves three purposes: it builds the translation key
            // "ui.settings.sub_"+key, it is passed to subAlert, and it picks the field to flip in
            // the callback.
            String[] keys = {"crack", "breach", "crush"};
            String[] labels = new String[keys.length];
            int[] widths = new int[keys.length];
            int total = 0;
            for (int i = 0; i < keys.length; i++) {
                labels[i] = Tr.t("ui.settings.sub_" + keys[i]);
                widths[i] = font.width(labels[i]) + 12;
                // Each switch is counted with the 4px gap that follows it. The label bar gets
                // w-total, and the switches run from x0+w-total+4 to exactly x0+w.
                total += widths[i] + 4;
            }
            // The switches are anchored to the right, the label gets the rest.
            settingBar(g, x0, y, w - total, Tr.t("ui.settings.sub_notif"));
            int bx = x0 + w - total + 4;
            for (int i = 0; i < keys.length; i++) {
                // Copied into a local per iteration so each callback captures its own key.
                String k = keys[i];
                boolean on = NotifSettings.subAlert(k);
                s.button(g, labels[i], bx, y, widths[i], 18, on, () -> {
                    switch (k) {
                        case "crack" -> NotifSettings.subCrack = !NotifSettings.subCrack;
                        case "breach" -> NotifSettings.subBreach = !NotifSettings.subBreach;
                        // Any key other than crack or breach flips subCrush, so a new key in the
                        // array needs its own case here.
                        default -> NotifSettings.subCrush = !NotifSettings.subCrush;
                    }
                    NotifSettings.save();
                });
                bx += widths[i] + 4;
            }
            y += 20;
        }

        // Where popups are placed and how big they render ; the label shows the
        // current scale as a percentage.
        int pw = font.width(Tr.t("ui.settings.place_popup")) + 16;
        // The scale is passed as a rounded percentage, for example a scale of 0.75 gives 75.
        settingBar(g, x0, y, w - pw - 4, Tr.t("ui.settings.popup_size", Math.round(NotifSettings.scale * 100)));
        s.button(g, Tr.t("ui.settings.place_popup"), x0 + w - pw, y, pw, 18, true,
                () -> minecraft.setScreen(new PopupPlacementScreen(s)));
        y += 20;

        // Own sounds : the button opens the folder they are read from, creating it first.
        int own = SoundBank.own().size();
        int dw = font.width(Tr.t("ui.settings.folder")) + 14;
        settingBar(g, x0, y, w - dw - 4, Tr.t("ui.settings.own_sounds", own));
        s.button(g, Tr.t("ui.settings.folder"), x0 + w - dw, y, dw, 18, false, () -> {
            try {
                // The folder is created first so openFile has something to open. A failure is
                // ignored and opening is still attempted.
                java.nio.file.Files.createDirectories(SoundBank.ownFolder());
            } catch (java.io.IOException ignored) {
            }
            net.minecraft.Util.getPlatform().openFile(SoundBank.ownFolder().toFile());
        });
        // 22 rather than 20 leaves extra space above the tip. The tip is drawn only if at least
        // 10px remain above bottom.
        y += 22;

        if (y + 10 < bottom) {
            s.note(g, Tr.t("ui.settings.ringtone_tip"), x0 + 2, y, w - 4, 0xFFA8A69C);
        }
    }
    /** The shared-music switch and the list of muted players. */
    private void drawMusicSettings(GuiGraphics g, int top) {
        // Called before MusicSettings fields are read on this panel.
        fr.syvalio.client.music.MusicSettings.load();
        int bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6;
        int w = s.SW - 12;
        int y = top;

        // The main switch for music shared by others.
        boolean on = fr.syvalio.client.music.MusicSettings.othersOn;
        settingBar(g, x0, y, w - 84, Tr.t("ui.settings.shared_music"));
        s.button(g, on ? Tr.t("ui.settings.on") : Tr.t("ui.settings.off"), x0 + w - 80, y, 80, 18, on, () -> {
            fr.syvalio.client.music.MusicSettings.othersOn = !fr.syvalio.client.music.MusicSettings.othersOn;
            fr.syvalio.client.music.MusicSettings.save();
        });
        y += 22;

        // The value returned by note is used as the y cursor for the next element, here plus 5px.
        y = s.note(g, Tr.t("ui.settings.svc_volume"), x0 + 2, y, w - 4, 0xFFA8A69C) + 5;
        // On a phone the heading goes through note and the cursor follows its return value. On a
        // tablet it is a single text line followed by a fixed 12px step.
        y = s.phone ? s.note(g, Tr.t("ui.settings.muted_players"), x0, y, w, 0xFFE3B357) + 3
                : y;
        if (!s.phone) {
            s.text(g, Tr.t("ui.settings.muted_players"), x0, y, 0xFFE3B357);
            y += 12;
        }
        // The loop walks a copy, so the restore callbacks remove from MusicSettings.muted rather
        // than from the list being walked here.
        var muted = new java.util.ArrayList<>(fr.syvalio.client.music.MusicSettings.muted);
        if (muted.isEmpty()) {
            s.note(g, Tr.t("ui.settings.nobody_muted"), x0 + 2, y + 2, w - 4, 0xFFA8A69C);
        }
        int rw = font.width(Tr.t("ui.settings.restore")) + 14;
        for (var who : muted) {
            // Stops before a row would cross bottom. Muted players beyond that point are not
            // listed.
            if (y + 18 > bottom) {
                break;
            }
            s.bar(g, x0, y, w - rw - 4, 18);
            s.face(g, who, true, x0 + 4, y + 3, 12);
            // The name gets w-rw-30: the face occupies x0+4 to x0+16 and the text starts at x0+20.
            s.text(g, s.fit(fr.syvalio.client.ClientPhoneState.displayName(who), w - rw - 30),
                    x0 + 20, y + 5, 0xFFE6E2D6);
            s.button(g, Tr.t("ui.settings.restore"), x0 + w - rw, y, rw, 18, false, () -> {
                fr.syvalio.client.music.MusicSettings.muted.remove(who);
                fr.syvalio.client.music.MusicSettings.save();
            });
            y += 20;
        }
    }

    /** A plain colour, a tiled casing texture, or a photo. */
    private void drawWallpaperSettings(GuiGraphics g, int top) {
        Wallpaper.load();
        int bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6;
        int w = s.SW - 12;

        // On a wide tablet the settings take a column and the rest shows a
        // preview with this wallpaper.
        boolean wide = s.SW >= 400;
        // The settings column is 55% of w, capped at 260. For example w=388 gives 213, and w=588
        // gives min(260,323)=260.
        int cw = wide ? Math.min(260, w * 55 / 100) : w;

        int y = top;
        // Home-screen layout (list or icons), offered on tablets only.
        if (!s.phone) {
            HomeLayout.load();
            String lst = Tr.t("ui.home.layout_list");
            String ico = Tr.t("ui.home.layout_icons");
            int lw = font.width(lst) + 14;
            int iw = font.width(ico) + 14;
            settingBar(g, x0, y, cw - lw - iw - 8, Tr.t("ui.home.layout"));
            // The two layout buttons work as a pair; only the active choice is highlighted.
            s.button(g, lst, x0 + cw - lw - iw - 4, y, lw, 18, !HomeLayout.tabletIcons,
                    () -> {
                        HomeLayout.tabletIcons = false;
                        HomeLayout.save();
                    });
            s.button(g, ico, x0 + cw - iw, y, iw, 18, HomeLayout.tabletIcons,
                    () -> {
                        HomeLayout.tabletIcons = true;
                        HomeLayout.save();
                    });
            y += 22;
        }

        var motifs = Wallpaper.Motif.values();
        // Caption first, the current choice after it.
        s.text(g, Tr.t("ui.wallpaper.motif"), x0, y + 2, 0xFFE3B357);
        s.small(g, Wallpaper.motif.label(),
                x0 + 6 + font.width(Tr.t("ui.wallpaper.motif")), y + 3, 0xFFA8A69C);
        y += 12;
        // The swatch size is capped at 22 and shrinks so that every motif plus a 4px gap fits in
        // cw. For example, five motifs in cw=213 gives min(22,39)=22.
        int size = Math.min(22, (cw - (motifs.length - 1) * 4) / motifs.length);
        for (int i = 0; i < motifs.length; i++) {
            var m = motifs[i];
            int tx = x0 + i * (size + 4);
            // Each swatch shows its motif over the current colour.
            g.fill(tx, y, tx + size, y + size, Wallpaper.colour);
            if (m.texture != null) {
                // The texture is drawn at 0.85 alpha over the colour fill. The colour is reset to
                // opaque white afterwards so later draws are not faded.
                RenderSystem.enableBlend();
                g.setColor(1f, 1f, 1f, 0.85f);
                CasingRenderer.tiledClipped(g, m.texture,
                        tx, y, tx, y, size, size, 96, 96, 16, 16, 128, 128);
                g.setColor(1f, 1f, 1f, 1f);
            } else {
                s.centered(g, "-", tx + size / 2, y + size / 2 - 4, 0xFFA8A69C);
            }
            // A yellow outline marks the current motif and a white one marks the swatch under the
            // pointer; the current motif never gets the hover outline.
            if (m == Wallpaper.motif) {
                g.renderOutline(tx - 1, y - 1, size + 2, size + 2, 0xFFFFEB8C);
            } else if (s.inside(tx, y, size, size)) {
                g.renderOutline(tx - 1, y - 1, size + 2, size + 2, 0xFFFFFFFF);
            }
            s.hit(tx, y, size, size, () -> {
                Wallpaper.motif = m;
                // A motif at zero strength would draw nothing, so it gets a
                // starting strength.
                if (m != Wallpaper.Motif.NONE
                        && Wallpaper.strength == 0) {
                    Wallpaper.strength = 20;
                }
                Wallpaper.save();
            });
        }
        y += size + 6;

        s.text(g, Tr.t("ui.wallpaper.colour"), x0, y + 2, 0xFFE3B357);
        y += 12;
        // Colour swatches are capped at 18px and shrink to fit cw in the same way as the motif
        // swatches.
        int sw = Math.min(18, (cw - (Wallpaper.COLOURS.length - 1) * 4)
                / Wallpaper.COLOURS.length);
        for (int i = 0; i < Wallpaper.COLOURS.length; i++) {
            int c = Wallpaper.COLOURS[i];
            int tx = x0 + i * (sw + 4);
            s.bevel(g, tx, y, sw, sw, c);
            // Exact int comparison: a colour that is not in COLOURS leaves no swatch marked.
            if (c == Wallpaper.colour) {
                g.renderOutline(tx - 1, y - 1, sw + 2, sw + 2, 0xFFFFEB8C);
            } else if (s.inside(tx, y, sw, sw)) {
                g.renderOutline(tx - 1, y - 1, sw + 2, sw + 2, 0xFFFFFFFF);
            }
            s.hit(tx, y, sw, sw, () -> {
                Wallpaper.colour = c;
                Wallpaper.save();
            });
        }
        y += sw + 6;

        // The strength only matters when a motif is set.
        if (Wallpaper.motif != Wallpaper.Motif.NONE) {
            percentRow(g, x0, y, cw, Tr.t("ui.wallpaper.strength"),
                    Wallpaper.strength,
                    d -> Wallpaper.strength = Wallpaper.clamp(Wallpaper.strength + d));
            y += 20;
        }

        // A photo instead of the flat colour, picked in Gallery.
        String photo = Wallpaper.shownPhoto();
        // Gallery is the picker, so choosing a photo depends on it being installed.
        boolean gallery = AppStore.isInstalled(TabletScreen.App.GALLERY);
        String act = photo != null ? Tr.t("ui.wallpaper.remove") : Tr.t("ui.wallpaper.choose");
        int aw = font.width(act) + 14;
        settingBar(g, x0, y, cw - aw - 4, photo != null
                ? Tr.t("ui.wallpaper.photo_set") : Tr.t("ui.wallpaper.photo_none"));
        // With no photo and no Gallery, no button is drawn and only the store tip below explains
        // why. The button is highlighted while it offers to choose.
        if (photo != null || gallery) {
            s.button(g, act, x0 + cw - aw, y, aw, 18, photo == null, () -> {
                // Checks shownPhoto again at click time rather than trusting the value captured in
                // this frame.
                if (Wallpaper.shownPhoto() != null) {
                    Wallpaper.setPhoto(null);
                } else {
                    s.openApp(TabletScreen.App.GALLERY);
                }
            });
        }
        // The bar is always drawn, so y moves on even when the button is hidden.
        y += 20;
        if (photo != null) {
            percentRow(g, x0, y, cw, Tr.t("ui.wallpaper.dim"),
                    Wallpaper.dim,
                    d -> Wallpaper.dim = Wallpaper.clamp(Wallpaper.dim + d));
            y += 20;
            // Mirror the photo horizontally or vertically.
            String fh = Tr.t("ui.wallpaper.flip_h");
            String fv = Tr.t("ui.wallpaper.flip_v");
            int fhw = font.width(fh) + 14;
            int fvw = font.width(fv) + 14;
            settingBar(g, x0, y, cw - fhw - fvw - 8, Tr.t("ui.wallpaper.flip"));
            s.button(g, fh, x0 + cw - fhw - fvw - 4, y, fhw, 18,
                    Wallpaper.flipH, () -> {
                        Wallpaper.flipH = !Wallpaper.flipH;
                        Wallpaper.save();
                    });
            s.button(g, fv, x0 + cw - fvw, y, fvw, 18,
                    Wallpaper.flipV, () -> {
                        Wallpaper.flipV = !Wallpaper.flipV;
                        Wallpaper.save();
                    });
            y += 20;
        } else if (y + 10 < bottom) {
            // Without Gallery there is no picker, so the tip differs.
            s.small(g, s.ellipsize(gallery ? Tr.t("ui.wallpaper.photo_tip")
                    : Tr.t("ui.wallpaper.photo_tip_store"), cw), x0 + 2, y + 1, 0xFFA8A69C);
            y += 12;
        }

        String def = Tr.t("ui.wallpaper.default");
        int dw = font.width(def) + 14;
        // The reset button is drawn only if its 16px height, starting at y+2, fits above bottom.
        if (y + 16 <= bottom) {
            s.button(g, def, x0, y + 2, dw, 16, false, Wallpaper::reset);
        }

        // The preview lives in the column the settings left free.
        if (wide) {
            // The preview takes whatever is left right of the column after a 10px gap. For
            // example, w=388 and cw=213 give pw=165 and ph=min(bottom-top-12, 123).
            int px = x0 + cw + 10;
            int pw = x0 + w - px;
            // A small home screen with this wallpaper.
            int ph = Math.min(bottom - top - 12, pw * 3 / 4);
            s.small(g, Tr.t("ui.wallpaper.preview"), px, top + 2, 0xFFA8A69C);
            int py = top + 10;
            s.slotFrame(g, px, py, pw, ph);
            // The wallpaper is inset 1px inside the frame.
            s.wallpaper(g, px + 1, py + 1, pw - 2, ph - 2);
            int ry = py + 6;
            for (TabletScreen.App a : java.util.List.of(TabletScreen.App.MESSAGES, TabletScreen.App.CALLS,
                    TabletScreen.App.CONTACTS, TabletScreen.App.GALLERY)) {
                // Icon rows stop once the next 14px row would come within 4px of the frame's
                // bottom.
                if (ry + 14 > py + ph - 4) {
                    break;
                }
                s.appIcon(g, a, px + 6, ry, 14);
                s.bar(g, px + 22, ry, Math.min(pw - 28, 110), 14);
                s.small(g, s.ellipsize(a.title(), Math.min(pw - 28, 110) - 8), px + 26, ry + 4, 0xFFE6E2D6);
                ry += 16;
            }
        }
    }

    /** A label, a percentage, and -/+ buttons that step it by 10 and save the wallpaper. */
    private void percentRow(GuiGraphics g, int x0, int y, int w, String label, int pct,
                            java.util.function.IntConsumer change) {
        // Uses the same 84px right-aligned layout as the notification volume row.
        int vx = x0 + w - 16 - 4 - 44 - 4 - 16;
        settingBar(g, x0, y, vx - x0 - 4, label);
        // The caller's consumer only changes the value, and saving is done here after it. This is
        // why the row is specific to Wallpaper fields.
        s.button(g, "-", vx, y, 16, 18, false, () -> {
            change.accept(-10);
            Wallpaper.save();
        });
        s.bar(g, vx + 20, y, 44, 18);
        centeredText(g, pct + " %", vx + 42, y + 5, 0xFFE3B357);
        s.button(g, "+", vx + 68, y, 16, 18, false, () -> {
            change.accept(10);
            Wallpaper.save();
        });
    }

    /** A bar whose label is cut to fit its width. */
    private void settingBar(GuiGraphics g, int x, int y, int w, String label) {
        s.bar(g, x, y, w, 18);
        // The label is fit to w-12, which gives 6px of padding on each side of the bar.
        s.text(g, s.fit(label, w - 12), x + 6, y + 5, 0xFFE6E2D6);
    }

    private void centeredText(GuiGraphics g, String str, int cx, int y, int colour) {
        // Centres by subtracting half the text width, using integer division.
        s.text(g, str, cx - font.width(str) / 2, y, colour);
    }

    /**
     * Stores the new sound for the kind, saves, then plays it at the current volume as a preview.
     */
    private static void setSound(NotifSettings.Kind k, String id) {
        NotifSettings.sounds.put(k, id);
        NotifSettings.save();
        SoundBank.play(id, NotifSettings.volume);
    }

    private static void setVolume(float v) {
        // Clamps to 0..1, then rounds to tenths. For example, 0.3-0.1 comes out as 0.19999 in
        // float, and Math.round(1.9999)=2 gives exactly 0.2.
        NotifSettings.volume = Math.round(NotifSettings.clamp(v, 0f, 1f) * 10) / 10f;
        NotifSettings.save();
        // The volume preview always uses the MESSAGE sound, whichever row was changed.
        SoundBank.play(NotifSettings.sound(NotifSettings.Kind.MESSAGE), NotifSettings.volume);
    }

    /** Phone number, shell colour and mod status. */
    private void drawGeneralSettings(GuiGraphics g, int top) {
        int bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6;
        int w = s.SW - 12;

        // Phone-number card : a left column on wide panels, full width otherwise.
        boolean wide = s.SW >= 400;
        // On wide panels the card is 40% of w, kept between 170 and 240. For example, w=388 gives
        // 155, which becomes 170, and w=700 gives 280, which becomes 240.
        int cardW = wide ? Math.max(170, Math.min(240, w * 40 / 100)) : w;
        int cardH = wide ? 118 : 52;
        s.panel(g, x0, top, cardW, cardH);
        // The number cannot be changed here ; a second, smaller line says as much.
        s.text(g, Tr.t("ui.settings.number"), x0 + 6, top + 6, 0xFFE3B357);
        s.small(g, Tr.t("ui.settings.locked"), x0 + 10 + font.width(Tr.t("ui.settings.number")), top + 7, 0xFFA8A69C);
        // Scaled by hand : drawString has no size.
        g.pose().pushPose();
        g.pose().translate(x0 + 6, top + 19, 0);
        g.pose().scale(2f, 2f, 1f);
        g.drawString(font, ClientPhoneState.number, 0, 0, 0xFFE0E0E0, true);
        g.pose().popPose();
        String uuid = ClientPhoneState.me.toString();
        if (wide) {
            s.small(g, Tr.t("ui.settings.uuid"), x0 + 6, top + 41, 0xFFA8A69C);
            s.small(g, s.ellipsize(uuid, cardW - 12), x0 + 6, top + 49, 0xFFA8A69C);
        } else {
            s.small(g, s.ellipsize(Tr.t("ui.settings.uuid_of", uuid), cardW - 12), x0 + 6, top + 41, 0xFFA8A69C);
        }

        // Shell colour picker : under the card on wide panels and on phones.
        if (wide) drawShellPicker(g, x0, top + cardH + 6, cardW);

        // A phone gets the picker at full width below the card, and below moves under it. A wide
        // panel draws it in the card column. A narrow non-phone panel draws no shell picker at
        // all.
        int below = top + cardH + 6;
        if (s.phone) below = drawShellPicker(g, x0, below, w) + 6;

        // Module rows fill the right column on wide panels, the space below otherwise.
        int rx = wide ? x0 + cardW + 8 : x0;
        int rw = wide ? w - cardW - 8 : w;
        int y = wide ? top : below;
        // Set before the rows are drawn so row stops 10px above bottom, clear of the version line
        // at bottom-6. Until this tab has drawn once, the field stays at Integer.MAX_VALUE.
        rowsBottom = bottom - 10;
        row(g, rx, y, rw, "Simple Voice Chat", ClientPhoneState.voice ? Tr.t("ui.settings.connected") : Tr.t("ui.settings.absent"), ClientPhoneState.voice);
        y += 20;
        row(g, rx, y, rw, "Camera mod", ClientPhoneState.camera ? Tr.t("ui.settings.installed") : Tr.t("ui.settings.absent"), ClientPhoneState.camera);
        y += 20;
        row(g, rx, y, rw, "Exposure", ClientPhoneState.exposure ? Tr.t("ui.settings.installed") : Tr.t("ui.settings.absent"), ClientPhoneState.exposure);
        y += 20;
        // Byte limits are shown in whole KiB by integer division, for example 1500000 bytes shows
        // as 1464.
        row(g, rx, y, rw, Tr.t("ui.settings.photo_max"),
                Tr.t("ui.settings.size_limit", fr.syvalio.PocketConfig.maxPhotoBytes() / 1024, fr.syvalio.PocketConfig.maxPhotoSide()), true);
        y += 20;
        row(g, rx, y, rw, Tr.t("ui.settings.gif_max"),
                Tr.t("ui.settings.size_limit", fr.syvalio.PocketConfig.maxGifBytes() / 1024, fr.syvalio.PocketConfig.maxGifSide()), true);
        boolean tex = CasingRenderer.texturesPresent();
        y += 20;
        row(g, rx, y, rw, Tr.t("ui.settings.textures"), tex ? "OK" : Tr.t("ui.settings.missing"), tex);
        y += 20;
        row(g, rx, y, rw, Tr.t("ui.settings.bound_keys"), String.valueOf(s.bindings().keys().size()), true);
        y += 20;
        row(g, rx, y, rw, Tr.t("ui.settings.gallery_photos"), String.valueOf(ClientPhoneState.photos.size()), true);
        y += 20;
        row(g, rx, y, rw, Tr.t("ui.settings.conversations"), String.valueOf(ClientPhoneState.convs.size()), true);
        String ver = "Pocket Link " + ModVersion.get();
        // The version text is right-aligned 6px inside the screen's right edge.
        s.small(g, ver, s.SX + s.SW - 6 - s.smallWidth(ver), bottom - 6, 0xFFA8A69C);
    }

    /** The shell picker, drawn into a box whose origin the caller owns. Returns its bottom edge. */
    private int drawShellPicker(GuiGraphics g, int x, int y, int w) {
        int size = 18;
        // Eight swatches per row with seven gaps between them. For example, w=170 gives
        // (170-12-144)/7=2.
        int gap = (w - 12 - 8 * size) / 7; // 8 dye swatches per row
        // The height is a 24px header, two 18px swatch rows, a 4px row gap and 6px of bottom
        // padding, 70px in total.
        int h = 24 + size * 2 + 4 + 6;
        s.panel(g, x, y, w, h);
        // -1 means the original shell. Any other value is compared as a 24-bit RGB value.
        int shell = s.shell();
        String name = shell == -1 ? Tr.t("ui.settings.shell_original") : Tr.t("ui.settings.shell_custom");
        for (var d : net.minecraft.world.item.DyeColor.values()) {
            // The name becomes that dye's name when the shell's RGB matches its diffuse colour
            // exactly; otherwise it stays as the original or custom label.
            if ((d.getTextureDiffuseColor() & 0xFFFFFF) == shell) name = Tr.t("ui.settings.dye." + d.getName());
        }
        s.text(g, Tr.t("ui.settings.shell"), x + 6, y + 7, 0xFFE3B357);
        s.small(g, name, x + 10 + font.width(Tr.t("ui.settings.shell")), y + 8, 0xFFA8A69C);

        int bw = font.width(Tr.t("ui.settings.shell_original")) + 14;
        s.createButton(g, Tr.t("ui.settings.shell_original"), x + w - 6 - bw, y + 4, bw, 14,
                shell == -1 ? 0x48 : 0, () -> setShell(-1));

        var dyes = net.minecraft.world.item.DyeColor.values();
        for (int i = 0; i < dyes.length; i++) {
            // Alpha is masked off so the colour compares with shell. The swatch is drawn with
            // alpha forced back to opaque.
            int c = dyes[i].getTextureDiffuseColor() & 0xFFFFFF;
            // i%8 picks the column and i/8 the row, so sixteen dyes fill two rows.
            int sx = x + 6 + (i % 8) * (size + gap);
            int sy = y + 24 + (i / 8) * (size + 4);
            s.bevel(g, sx, sy, size, size, 0xFF000000 | c);
            if (c == shell) g.renderOutline(sx - 1, sy - 1, size + 2, size + 2, 0xFFFFEB8C);
            else if (s.inside(sx, sy, size, size)) g.renderOutline(sx - 1, sy - 1, size + 2, size + 2, 0xFFFFFFFF);
            s.hit(sx, sy, size, size, () -> setShell(c));
        }
        // Returns the bottom edge so the caller can place what follows below it.
        return y + h;
    }

    /** Lowest y a settings row may draw at — above the version line. */
    private int rowsBottom = Integer.MAX_VALUE;

    /** In demo mode the shell is kept locally, otherwise it is sent to the server. */
    void setShell(int color) {
        // In demo mode only demoShell changes and nothing is sent. Otherwise the colour is sent in
        // a SetShell packet and no local state changes here.
        if (ClientPhoneState.demo) {
            ClientPhoneState.demoShell = color;
        } else {
            Net.send(new Packets.SetShell(color));
        }
    }

    private void row(GuiGraphics g, int x, int y, int w, String label, String value, boolean ok) {
        // Never draw past the supplied edge : a tablet too short for every row
        // would otherwise print them over the version number.
        if (y + 18 > rowsBottom) {
            return;
        }
        // Values are drawn green when ok is true and red otherwise.
        s.bar(g, x, y, w, 18);
        // The label may never reach the value : give the value its width first, and cut
        // the label to what is actually left.
        int vw = font.width(value);
        // For example, w=200 and a 30px value leave the label 152px, which keeps a 6px margin at
        // each end and a 6px gap between label and value.
        s.text(g, s.fit(label, w - vw - 18), x + 6, y + 5, 0xFFE6E2D6);
        s.text(g, value, x + w - 6 - vw, y + 5, ok ? 0xFF8FD47A : 0xFFFF7A66);
    }
}
