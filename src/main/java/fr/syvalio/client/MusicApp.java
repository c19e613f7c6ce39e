/*
 * Draws the tablet's music app: a two-tab list of local audio files and internet radio stations
 * above an always-visible player bar, plus an optional strip of nearby players who can be muted or
 * have their volume changed. State lives in static fields, so the chosen tab, file listing, radio
 * results and search status outlast any single app instance. Each draw pass lays out widgets and
 * registers click handlers through the screen s. Those handlers call into MusicPlayer,
 * MusicSettings and RadioFavorites. Radio search runs asynchronously and is applied on the client
 * thread, where it swaps the station list and status text that the next frame reads.
 */
package fr.syvalio.client;

import fr.syvalio.SyvaLio;
import fr.syvalio.client.music.MusicPlayer;
import fr.syvalio.client.music.MusicSettings;
import fr.syvalio.client.music.Radio;
import fr.syvalio.client.music.RadioFavorites;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

final class MusicApp extends TabletApp {
    /**
     * Selected tab: 0 shows local files and 1 shows radios. It is static so it persists, and it is
     * also read by the idle play button and the idle state hint.
     */
    static int musicTab;

    /**
     * Cached folder listing. musicListedAt is the wall-clock time in milliseconds it was built; it
     * starts at 0, so the first call always scans.
     */
    private static List<Path> musicFiles = List.of();
    private static long musicListedAt;

    /**
     * Stations shown below the favorites, and the status line text. The status is a supplier, so
     * the translation is looked up at each draw rather than frozen when assigned.
     */
    private static List<Radio.Station> radios = Radio.PICKS;
    private static Supplier<String> radioStatus = () -> Tr.t("ui.music.radio_hint");
    /**
     * True while a radio search is in flight. It blocks further searches and turns the search
     * button label into an ellipsis; only the arriving result sets it back to false.
     */
    private static boolean searching;
    private static int searchGen;

    MusicApp(TabletScreen s) {
        super(s);
    }

    @Override
    boolean keyPressed(int key, int scan, int mods) {
        // Enter (main or keypad) searches only when the radio text box has focus; any other key
        // press is left unhandled by returning false.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (s.radioBox.isFocused()) {
                searchRadios();
                return true;
            }
        }
        return false;
    }

    /** Dossier de musique du client. */
    static Path musicFolder() {
        return ClientPaths.music();
    }

    /** Pistes du dossier de musique, rafraîchies au plus toutes les 4 s (walk borné). */
    private static List<Path> musicFiles() {
        // Rescans at most once per 4000 ms, e.g. calls at 10000 and 13999 share one listing and a
        // call at 14000 rescans. Since draw calls this every frame, most frames reuse the cache.
        long now = System.currentTimeMillis();
        if (now - musicListedAt < 4000) {
            return musicFiles;
        }
        // The timestamp is set before scanning, so a missing folder or failed scan is also cached
        // for 4 s.
        musicListedAt = now;
        List<Path> out = new ArrayList<>();
        Path dir = musicFolder();
        if (Files.isDirectory(dir)) {
            // Walks at most three levels deep and keeps regular files ending in .mp3 or .ogg,
            // case-insensitively. It sorts them by path, caps them at 2000 entries, and
            // try-with-resources closes the walk stream.
            try (var walk = Files.walk(dir, 3)) {
                walk.filter(p -> {
                    String n = p.getFileName().toString().toLowerCase();
                    return Files.isRegularFile(p) && (n.endsWith(".mp3") || n.endsWith(".ogg"));
                }).sorted().limit(2000).forEach(out::add);
            } catch (IOException | UncheckedIOException e) {
                SyvaLio.LOGGER.warn("Dossier de musique illisible", e);
            }
        }
        // The cache is replaced even when the folder is missing, so the files tab then shows its
        // empty message.
        musicFiles = out;
        return out;
    }

    private void searchRadios() {
        // A blank query restores the built-in picks at once, with no request, even while a search
        // is still running.
        String q = s.radioBox.getValue().trim();
        if (q.isEmpty()) {
            radios = Radio.PICKS;
            radioStatus = () -> Tr.t("ui.music.picks");
            searchGen++;
            return;
        }
        // Only one search runs at a time; pressing Enter or clicking again meanwhile is ignored.
        if (searching) return;
        searching = true;
        int gen = ++searchGen;
        radioStatus = () -> Tr.t("ui.music.searching", q);
        // Scroll resets so the incoming results start at their top.
        s.scroll = 0;
        // The result arrives off the client thread, and Minecraft.execute applies it on the client
        // thread where draw reads these fields. The count is captured for the text, e.g. 12
        // stations for "jazz" gives radio_count with 12 and jazz.
        Radio.search(q).thenAccept(list -> Minecraft.getInstance().execute(() -> {
            searching = false;
            if (gen != searchGen) return;
            radios = list;
            int found = list.size();
            radioStatus = found == 0
                    ? () -> Tr.t("ui.music.no_radio", q)
                    : () -> Tr.t("ui.music.radio_count", found, q);
        }));
    }

    @Override
    void draw(GuiGraphics g) {
        s.stone(g);
        // Loaded every frame before reading the nearby list, per-player volumes and the mute set.
        MusicSettings.load();
        int top = s.areaTop() + 4;
        int bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6;
        int w = s.SW - 12;

        // Tabs are laid out left to right, each 16 px wider than its label with a 3 px gap; the
        // active one passes 72 instead of 0.
        String[] tabs = {Tr.t("ui.music.tab.files"), Tr.t("ui.music.tab.radios")};
        int tx = x0;
        for (int i = 0; i < tabs.length; i++) {
            final int tab = i;
            int tw = font.width(tabs[i]) + 16;
            s.createButton(g, tabs[i], tx, top, tw, 14, i == musicTab ? 72 : 0, () -> {
                musicTab = tab;
                s.scroll = 0;
            });
            tx += tw + 3;
        }
        // Barre du lecteur en bas, plus haute sur téléphone.
        int barH = s.phone ? 62 : 40;
        // On a phone the controls row sits 17 px below the tabs and the list starts at top+35;
        // otherwise controls share the tab row and the list starts at top+18.
        int ctl = s.phone ? top + 17 : top;
        // The list ends 4 px above the player bar; the nearby strip, when shown, takes another 19
        // px off it.
        int listBottom = bottom - barH - 4;
        // « Autour de moi » : qui joue près de toi.
        List<UUID> around = MusicSettings.around();
        if (!around.isEmpty()) {
            int ay = listBottom - 16;
            listBottom = ay - 3;
            s.bar(g, x0, ay, w, 16);
            s.small(g, Tr.t("ui.music.around"), x0 + 6, ay + 5, 0xFFA8A69C);
            int ax = x0 + 10 + s.smallWidth(Tr.t("ui.music.around"));
            for (UUID who : around) {
                boolean muted = MusicSettings.muted.contains(who);
                int pct = Math.round(MusicSettings.volumeOf(who) * 100);
                String l = ClientPhoneState.displayName(who) + (muted ? " · " + Tr.t("ui.music.muted") : " · ♪ " + pct + " %");
                int bw = font.width(l) + 12;
                // Stops once the next entry, plus 32 px for its -/+ buttons when unmuted, would
                // pass the strip's right edge minus 4 px; the remaining players are not drawn.
                if (ax + bw + (muted ? 0 : 32) > x0 + w - 4) break;
                s.button(g, l, ax, ay + 1, bw, 14, !muted, () -> toggleMute(who));
                ax += bw + 2;
                if (!muted) {
                    s.button(g, "-", ax, ay + 1, 14, 14, false, () -> MusicSettings.stepVolume(who, -1));
                    s.button(g, "+", ax + 16, ay + 1, 14, 14, false, () -> MusicSettings.stepVolume(who, +1));
                    ax += 32;
                }
                ax += 4;
            }
        }
        int y = s.phone ? top + 35 : top + 18;

        if (musicTab == 0) {
            List<Path> files = musicFiles();
            int dw = font.width(Tr.t("ui.music.folder")) + 14;
            // Creates the folder if needed before asking the platform to open it. A creation
            // failure is ignored and the open is still attempted.
            s.button(g, Tr.t("ui.music.folder"), x0 + w - dw, ctl, dw, 14, false, () -> {
                try {
                    Files.createDirectories(musicFolder());
                } catch (IOException ignored) {
                }
                Util.getPlatform().openFile(musicFolder().toFile());
            });
            String sh = MusicPlayer.shuffle ? Tr.t("ui.music.shuffle_on") : Tr.t("ui.music.shuffle_off");
            int shw = font.width(sh) + 14;
            // Shuffle sits 4 px left of the folder button and is highlighted while on.
            s.button(g, sh, x0 + w - dw - 4 - shw, ctl, shw, 14, MusicPlayer.shuffle,
                    () -> MusicPlayer.setShuffle(!MusicPlayer.shuffle));
            if (files.isEmpty()) {
                s.centered(g, Tr.t("ui.music.empty1"), s.SX + s.SW / 2, (y + listBottom) / 2 - 8, 0xFFA8A69C);
                s.centered(g, Tr.t("ui.music.empty2"), s.SX + s.SW / 2, (y + listBottom) / 2 + 4, 0xFFA8A69C);
            }
            // Rows are 16 px apart, with at least one row even in a tiny area. clampScroll gives
            // the first visible index, e.g. 30 files and 10 rows show skip through skip+9.
            int rows = Math.max(1, (listBottom - y) / 16);
            int skip = s.clampScroll(files.size(), rows);
            for (int i = skip; i < Math.min(files.size(), skip + rows); i++) {
                Path p = files.get(i);
                // A row is marked playing only when the player is on files, at this index, and its
                // playlist holds this same path there. safeGet returns null past the list ends, so
                // a shorter playlist never throws.
                boolean now = MusicPlayer.kind == MusicPlayer.Kind.FILE && MusicPlayer.index == i
                        && p.equals(safeGet(MusicPlayer.playlist, i));
                boolean hover = s.inside(x0, y, w, 15);
                s.bar(g, x0, y, w, 15);
                if (hover) g.fill(x0 + 4, y + 1, x0 + w - 2, y + 14, 0x30FFFFFF);
                s.text(g, s.fit((now ? "♪ " : "") + MusicPlayer.name(p), w - 16), x0 + 8, y + 4,
                        now ? 0xFFE3B357 : 0xFFE6E2D6);
                // idx copies the loop variable for the lambda; a click plays this listing starting
                // at that row.
                int idx = i;
                s.hit(x0, y, w, 15, () -> MusicPlayer.playFile(files, idx));
                y += 16;
            }
        } else {
            // Recherche : champ + bouton.
            int fx = s.phone ? x0 : x0 + 140;
            // The field's width leaves room for the 60 px search button and a 4 px gap.
            s.field(g, s.radioBox, fx, ctl, x0 + w - 64 - fx);
            int sw = 60;
            s.button(g, searching ? "…" : Tr.t("ui.music.search"), x0 + w - sw, ctl, sw, 14, true, this::searchRadios);
            // Liste : favoris, puis palmarès/statut, puis résultats (les favoris n'y redoublent pas).
            List<Object> rowsList = new ArrayList<>();
            List<Radio.Station> favs = RadioFavorites.all();
            if (!favs.isEmpty()) {
                rowsList.add(Tr.t("ui.music.favorites"));  // libellé de section
                rowsList.addAll(favs);
            }
            rowsList.add(radioStatus.get());                    // libellé de section
            for (Radio.Station st : radios) {
                // Stations already shown as favorites are left out of the results, so each appears
                // once.
                if (!RadioFavorites.has(st)) rowsList.add(st);
            }
            // Stations and labels both take 18 px per row, and scrolling counts labels as rows.
            int rows = Math.max(1, (listBottom - y) / 18);
            int skip = s.clampScroll(rowsList.size(), rows);
            for (int i = skip; i < Math.min(rowsList.size(), skip + rows); i++) {
                if (rowsList.get(i) instanceof Radio.Station st) {
                    boolean now = MusicPlayer.kind == MusicPlayer.Kind.RADIO && st.equals(MusicPlayer.station);
                    boolean fav = RadioFavorites.has(st);
                    boolean hover = s.inside(x0, y, w, 17);
                    s.bar(g, x0, y, w, 17);
                    if (hover) g.fill(x0 + 4, y + 1, x0 + w - 2, y + 16, 0x30FFFFFF);
                    // Info joins country and bitrate when known, e.g. "FR · 128 kbit/s". The name
                    // then gets the row width minus the info width and 44 px for padding and the
                    // star.
                    String info = (st.country().isEmpty() ? "" : st.country() + " · ")
                            + (st.bitrate() > 0 ? st.bitrate() + " kbit/s" : "");
                    int iw = s.smallWidth(info);
                    s.text(g, s.fit((now ? "♪ " : "") + st.name(), w - iw - 44), x0 + 8, y + 5,
                            now ? 0xFFE3B357 : 0xFFE6E2D6);
                    s.small(g, info, x0 + w - 26 - iw, y + 6, 0xFFA8A69C);
                    // The whole row plays the station. The star's smaller hit area is registered
                    // after it, over the row's right end.
                    s.hit(x0, y, w, 17, () -> MusicPlayer.playRadio(st));
                    // Étoile : bascule le favori.
                    boolean starHover = s.inside(x0 + w - 20, y + 1, 16, 15);
                    g.drawString(font, fav ? "★" : "☆", x0 + w - 16, y + 5,
                            fav ? 0xFFE3B357 : starHover ? 0xFFE6E2D6 : 0xFFA8A69C, false);
                    s.hit(x0 + w - 20, y + 1, 16, 15, () -> RadioFavorites.toggle(st));
                    y += 18;
                } else {
                    // libellé (favoris / statut)
                    s.small(g, s.ellipsize((String) rowsList.get(i), w - 4), x0 + 2, y + 6, 0xFFA8A69C);
                    y += 18;
                }
            }
        }

        // Barre du lecteur (toujours visible).
        drawNowPlaying(g, x0, bottom - barH, w, barH);
    }

    /**
     * Bounds-checked get: returns null instead of throwing for a negative or too-large index.
     */
    private static <T> T safeGet(List<T> list, int i) {
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    private static void toggleMute(UUID who) {
        Set<UUID> m = MusicSettings.muted;
        // remove returns false when the player wasn't muted, so one call either unmutes or mutes.
        // The set is saved afterwards.
        if (!m.remove(who)) m.add(who);
        MusicSettings.save();
    }

    private void drawNowPlaying(GuiGraphics g, int x, int y, int w, int h) {
        s.panel(g, x, y, w, h);
        boolean phone = s.phone;
        boolean active = MusicPlayer.active();
        String title = active ? MusicPlayer.title() : Tr.t("ui.music.nothing");
        String err = MusicPlayer.error;
        String state;
        // State priority: error, then loading, then the idle hint for the current tab, then
        // paused, live for radio, and elapsed time for files.
        if (!err.isEmpty()) {
            state = Tr.t("ui.music.play_failed", Tr.msg(err));
        } else if (MusicPlayer.loading) {
            state = Tr.t("ui.music.loading");
        } else if (!active) {
            state = musicTab == 0 ? Tr.t("ui.music.pick_track") : Tr.t("ui.music.pick_radio");
        } else if (MusicPlayer.paused) {
            state = Tr.t("ui.music.paused");
        } else if (MusicPlayer.kind == MusicPlayer.Kind.RADIO) {
            state = Tr.t("ui.music.live");
        } else {
            // Elapsed seconds are frames divided by 48000, e.g. 5904000 frames gives 123 s, shown
            // as 2:03.
            long secs = MusicPlayer.playedFrames / 48_000L;
            state = String.format("%d:%02d", secs / 60, secs % 60);
        }
        // L'état affiche aussi le brouillage de zone ou le partage en cours.
        boolean svc = ClientPhoneState.voice && MusicPlayer.encoder != null;
        boolean sharing = MusicPlayer.sharing;
        // The jammed notice takes precedence; "shared around" is appended only when not jammed.
        if (ClientPhoneState.musicJammed) state += " · " + Tr.t("ui.music.zone_jammed");
        else if (sharing) state += " · " + Tr.t("ui.music.shared_around");

        // Boutons posés depuis la droite : le partage d'abord.
        int bx = x + w - 6;
        int by = phone ? y + 26 : y + 4;
        String share = sharing ? Tr.t("ui.music.shared") : Tr.t("ui.music.share");
        int shw = font.width(share) + 14;
        if (svc) {
            bx -= shw;
            s.button(g, share, bx, by, shw, 15, sharing,
                    () -> MusicPlayer.setSharing(!MusicPlayer.sharing));
            bx -= 4;
        }
        // Contrôles de lecture (précédent, lecture/pause, suivant, stop).
        // Précédent et suivant sont masqués pour une radio.
        String[] labels = {Tr.t("ui.music.prev"),
                !MusicPlayer.paused && active ? Tr.t("ui.music.pause") : Tr.t("ui.music.play"),
                Tr.t("ui.music.next"), Tr.t("ui.music.stop")};
        // When the player is active, this toggles pause. When idle, it starts the first file or
        // first radio of the current tab, and does nothing if that list is empty.
        Runnable play = () -> {
            if (MusicPlayer.active()) MusicPlayer.togglePause();
            else if (musicTab == 0 && !musicFiles().isEmpty()) MusicPlayer.playFile(musicFiles(), 0);
            else if (musicTab == 1 && !radios.isEmpty()) MusicPlayer.playRadio(radios.get(0));
        };
        // Order matches labels: previous, play/pause, next, stop.
        Runnable[] acts = {() -> MusicPlayer.next(-1), play, () -> MusicPlayer.next(+1), MusicPlayer::stop};
        // Posés de droite à gauche.
        for (int i = labels.length - 1; i >= 0; i--) {
            // Previous and next (indexes 0 and 2) are skipped for radio, so play and stop shift
            // right.
            boolean fileOnly = (i == 0 || i == 2);
            if (fileOnly && MusicPlayer.kind == MusicPlayer.Kind.RADIO) continue;
            int lw = font.width(labels[i]) + 12;
            bx -= lw;
            // Only play/pause is highlighted, and only while something is active.
            s.button(g, labels[i], bx, by, lw, 15, i == 1 && active, acts[i]);
            bx -= 3;
        }
        // Volume, en bas à droite.
        int pct = Math.round(MusicSettings.volume * 100);
        int vy = y + h - 18;
        // Laid out right to left: + at the edge, then the percentage text, then -, each 2 px
        // apart.
        int vx = x + w - 6 - 16;
        s.button(g, "+", vx, vy, 16, 14, false, () -> setMusicVolume(0.1f));
        String vol = Tr.t("ui.music.volume", pct);
        int vw = font.width(vol) + 10;
        vx -= vw + 2;
        s.text(g, vol, vx + 5, vy + 3, 0xFFA8A69C);
        s.button(g, "-", vx - 18, vy, 16, 14, false, () -> setMusicVolume(-0.1f));
        // The hint gets the width left of the - button; Math.max keeps it from going negative.
        if (!svc && ClientPhoneState.voice) {
            // Explique pourquoi le partage n'est pas proposé.
            s.small(g, s.ellipsize(Tr.t("ui.music.need_svc"), Math.max(0, vx - 18 - x - 12)),
                    x + 6, vy + 4, 0xFFA8A69C);
        }
        // Titre + état. Sur téléphone, le titre prend toute la largeur :
        // les boutons sont sur une seconde ligne.
        int tw = phone ? w - 12 : bx - x - 12;
        s.text(g, s.fit((active ? "♪ " : "") + title, tw), x + 6, y + 6, active ? 0xFFE3B357 : 0xFFA8A69C);
        int sy = phone ? y + 16 : y + 19;
        // Off phone, the state line stays at least 40 px wide even when the volume controls crowd
        // it.
        int sw = phone ? w - 12 : Math.max(40, vx - 24 - x - 6);
        s.small(g, s.ellipsize(state, sw), x + 6, sy, err.isEmpty() ? 0xFFA8A69C : 0xFFFF7A66);
    }

    /** Règle le volume de ta musique par pas de 10 %, persisté. */
    private static void setMusicVolume(float d) {
        // Clamps to 0..1 and then rounds to the nearest tenth, so steps stay on tenths, e.g. 0.95
        // + 0.1 is clamped to 1.0 and 0.33 + 0.1 becomes 0.4.
        MusicSettings.volume = Math.round(Math.max(0f, Math.min(1f,
                MusicSettings.volume + d)) * 10f) / 10f;
        MusicSettings.save();
    }
}
