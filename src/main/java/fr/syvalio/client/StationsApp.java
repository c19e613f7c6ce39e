/*
 * Shows the player's stations in a scrollable list with favourites first, and a departure board
 * for the selected station beside it, or in place of the list on a phone. The latest server reply
 * is kept in a static field, and tick() requests a new one every 40 ticks, sending the selected
 * station id so the board comes back for that station. The board is shown only when the reply's
 * selected station matches the local selection; until then a loading line is drawn. Favourites are
 * loaded per profile id during draw, and each toggle rewrites the player's file on a background
 * executor. In demo mode the fixed DEMO data replaces the reply and no packets are sent.
 */
package fr.syvalio.client;

import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Application Gares : liste des gares et tableau des départs de la gare sélectionnée. */
final class StationsApp extends TabletApp {

    /** Dernière réponse du serveur. */
    static Packets.StationData data;
    /** Gare sélectionnée, envoyée au serveur à chaque rafraîchissement. */
    static UUID selected;
    /** Train sélectionné dans le tableau. */
    private UUID selectedTrain;
    /**
     * Index of the first visible station row; draw() clamps it against the current row count, so
     * scrolled() only bounds it at zero.
     */
    private int listScroll;
    /**
     * Ticks left before the next request; tick() counts it down and refresh() resets it to 40.
     */
    private int refreshIn;

    /** Gares favorites du joueur, une par ligne dans un fichier sous ClientPaths.apps(). */
    private static final java.util.Set<UUID> favourites = new java.util.LinkedHashSet<>();
    /**
     * Profile id the favourites set was loaded for; loadFavourites() reloads when the current
     * profile differs, and toggleFavourite() skips saving while it is still null.
     */
    private static UUID favOwner;
    /** Sur téléphone : le tableau est affiché à la place de la liste. */
    boolean phoneDetail;

    StationsApp(TabletScreen s) {
        super(s);
    }

    @Override
    void onOpen() {
        // Requests data at once on opening instead of waiting for the countdown.
        refresh();
    }

    @Override
    void reset() {
        // Only the train selection and phone detail are cleared; the static station selection
        // survives, so reopening shows the same station.
        selectedTrain = null;
        phoneDetail = false;
    }

    @Override
    void tick() {
        // rafraîchit toutes les 2 s
        if (--refreshIn <= 0) refresh();
    }

    private void refresh() {
        // The countdown is reset before sending, so a click on the refresh button also postpones
        // the next automatic request.
        refreshIn = 40;
        if (!ClientPhoneState.demo) Net.send(new Packets.RequestStations(selected));
    }

    /** Oublie localement le train suivi. */
    static void watchOver() {
        // Rebuilds the record with a null watched train and keeps stations and board; does nothing
        // before the first reply.
        if (data != null) data =
                new Packets.StationData(data.stations(), data.selected(), data.board(), null);
    }

    /** Données affichées : la réponse serveur, ou le jeu de démo. */
    private static Packets.StationData current() {
        return ClientPhoneState.demo ? DEMO : data;
    }

    @Override
    boolean scrolled(double px, int dir) {
        // Only wheel events over the list column are consumed; a positive dir moves the list up,
        // and the upper bound is applied in draw().
        if (px < s.SX + 6 + (s.phone && !phoneDetail ? s.SW - 12 : listWidth())) {
            listScroll = Math.max(0, listScroll - dir);
            return true;
        }
        return false;
    }

    /** Largeur de la liste des gares : 36 % de la zone, au moins 130 px. */
    private int listWidth() {
        // Example: with SW 400, 388 * 36 / 100 = 139 px; with SW 300 the result is 103, so the 130
        // px floor applies.
        return Math.max(130, (s.SW - 12) * 36 / 100);
    }

    @Override
    boolean back() {
        // On a phone showing the board, back returns to the list and consumes the event; otherwise
        // it falls through.
        if (s.phone && phoneDetail) {
            phoneDetail = false;
            return true;
        }
        return false;
    }

    @Override
    void draw(GuiGraphics g) {
        s.stone(g);
        int top = s.areaTop() + 4, bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6, w = s.SW - 12;
        int lw = listWidth(), px = x0 + lw + 6, pw = w - lw - 6;

        Packets.StationData d = current();
        // No reply has arrived yet.
        if (d == null) {
            s.small(g, Tr.t("ui.stations.loading"), x0 + 2, top + 4, 0xFFA8A69C);
            return;
        }
        // Called on every draw; it returns at once unless the profile changed.
        loadFavourites();
        // favoris en tête (tri stable : ils gardent leur ordre entre eux)
        List<Packets.StationRow> rows = new ArrayList<>(d.stations());
        // false sorts before true, so favourites come first, and List.sort is stable, so the
        // server's order is kept within each group.
        rows.sort(java.util.Comparator.comparing(r -> !favourites.contains(r.id())));

        // sélection initiale : première favorite, sinon la plus proche, sinon la première
        if (selected == null && !rows.isEmpty()) {
            // A negative distance means the station is elsewhere, so such stations are skipped
            // when picking the nearest; refresh() then asks the server for the chosen station's
            // board.
            selected = rows.stream().filter(r -> favourites.contains(r.id())).findFirst()
                    .or(() -> rows.stream().filter(r -> r.distance() >= 0)
                            .min(java.util.Comparator.comparingInt(Packets.StationRow::distance)))
                    .orElse(rows.get(0)).id();
            refresh();
        }

        boolean showList = true, showBoard = true;
        if (s.phone) {
            showList = !phoneDetail;
            showBoard = phoneDetail;
            if (phoneDetail) {
                // backRow returns the new top, below the back row, and its action also leaves the
                // detail view.
                top = s.backRow(g, x0, top, w, null, () -> phoneDetail = false);
                px = x0;
                pw = w;
            } else lw = w; // mono-panneau : la liste prend toute la largeur
        }

        if (showList) {
        // --- liste des gares ---
        s.text(g, Tr.t("ui.stations.mine", rows.size()), x0, top + 3, 0xFFE3B357);
        int y = top + 16;
        // la barre de défilement prend 6 px à droite quand la liste déborde
        int listW;
        int rowH = 18;
        if (rows.isEmpty()) {
            int yy = y + 4;
            for (String line : wrap(Tr.t("ui.stations.none", 24), lw - 4)) {
                s.small(g, line, x0 + 2, yy, 0xFFA8A69C);
                yy += 10;
            }
        }
        // Each row takes 18 px plus a 2 px gap; e.g. 98 px of space gives (98 + 2) / 20 = 5 rows,
        // never fewer than one.
        int visible = Math.max(1, (bottom - y + 2) / (rowH + 2));
        // Keeps the last page full: with 12 rows and 5 visible the scroll stops at 7; this also
        // corrects it when a new reply has fewer stations.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, rows.size() - visible)));
        listW = rows.size() > visible ? lw - 6 : lw;
        if (rows.size() > visible)
            s.scrollBar(g, x0 + lw - 4, y, visible * (rowH + 2) - 2, rows.size(), visible, listScroll);
        for (Packets.StationRow r : rows.subList(listScroll, Math.min(rows.size(), listScroll + visible))) {
            boolean sel = r.id().equals(selected);
            boolean fav = favourites.contains(r.id());
            if (sel) s.brassBar(g, x0, y, listW, rowH); else s.bar(g, x0, y, listW, rowH);
            s.text(g, fav ? "★" : "☆", x0 + 5, y + 5, fav ? 0xFFE3B357 : 0xFFA8A69C);
            // The 14 px star area toggles the favourite; the row's own hit area starts after it,
            // so the two clicks do not overlap, and the new order shows on the next draw.
            s.hit(x0, y, 14, rowH, () -> toggleFavourite(r.id()));
            // la distance reste entière, le nom est raccourci
            String dist = r.distance() < 0 ? Tr.t("ui.stations.elsewhere") : distance(r.distance());
            int dw = s.smallWidth(dist);
            // The name gets what is left after the star column, padding and the distance text.
            s.text(g, s.fit(r.name(), listW - 26 - dw), x0 + 17, y + 5,
                    sel ? 0xFFFFEB8C : 0xFFE6E2D6);
            s.small(g, dist, x0 + listW - 5 - dw, y + 6, 0xFFA8A69C);
            // Choosing a station drops the train selection, opens the board on a phone, and
            // requests its board at once.
            s.hit(x0 + 14, y, listW - 14, rowH, () -> {
                selected = r.id();
                selectedTrain = null;
                phoneDetail = s.phone;
                refresh();
            });
            y += rowH + 2;
        }
        }

        if (!showBoard) return;
        // --- tableau des départs de la gare sélectionnée, affiché quand le serveur a répondu pour elle ---
        s.panel(g, px, top, pw, bottom - top);
        // Null when the selected station is no longer in the reply.
        Packets.StationRow st = rows.stream().filter(r -> r.id().equals(selected)).findFirst().orElse(null);
        if (st == null) {
            s.small(g, Tr.t("ui.stations.pick"), px + 6, top + 8, 0xFFA8A69C);
            return;
        }
        // en-tête : bouton de rafraîchissement, puis le nom de la gare en grand
        String re = "⟳";
        s.button(g, re, px + pw - 20, top + 4, 16, 14, false, this::refresh);
        g.pose().pushPose();
        g.pose().translate(px + 6, top + 6, 0F);
        g.pose().scale(1.25F, 1.25F, 1F);
        // The width is divided by 1.25 because the text is drawn scaled; pw - 34 leaves room for
        // the refresh button.
        s.text(g, s.fit(st.name().toUpperCase(), (int) ((pw - 34) / 1.25F)), 0, 0, 0xFFE3B357);
        g.pose().popPose();
        // Until the reply for a newly chosen station arrives, the old board is not shown; an empty
        // list is used and the loading line appears.
        boolean same = st.id().equals(d.selected());
        List<Packets.Departure> board = same ? d.board() : List.of();
        // 3 colonnes, l'heure d'arrivée calée à droite
        int cx1 = px + 6, cx2 = px + 6 + (pw - 12) * 42 / 100, cx3 = px + pw - 6;
        int hy = top + 24;
        s.small(g, Tr.t("ui.stations.col_train"), cx1, hy, 0xFFA8A69C);
        s.small(g, Tr.t("ui.stations.col_to"), cx2, hy, 0xFFA8A69C);
        String arr = Tr.t("ui.stations.col_arrival");
        s.small(g, arr, cx3 - s.smallWidth(arr), hy, 0xFFA8A69C);
        g.fill(px + 4, hy + 9, px + pw - 4, hy + 10, 0x40FFFFFF);

        int by = hy + 13;
        int lineH = 15, footer = 22;
        if (!same) s.small(g, Tr.t("ui.stations.loading"), cx1, by + 2, 0xFFA8A69C);
        else if (board.isEmpty())
            s.small(g, Tr.t("ui.stations.no_train"), cx1, by + 2, 0xFFA8A69C);
        Packets.Departure picked = null;
        for (Packets.Departure dep : board) {
            // Rows that would reach the footer are not drawn, so a selected train below that point
            // is never picked.
            if (by + lineH > bottom - footer) break; // le pied reste visible
            boolean sel = dep.train().equals(selectedTrain);
            if (sel) picked = dep;
            boolean hover = s.inside(px + 3, by - 2, pw - 6, lineH);
            if (sel) g.fill(px + 3, by - 3, px + pw - 3, by + lineH - 3, 0x40E3B357);
            else if (hover) g.fill(px + 3, by - 3, px + pw - 3, by + lineH - 3, 0x20FFFFFF);
            boolean watched = dep.train().equals(d.watched());
            String name = (watched ? "» " : "") + dep.name(); // marque du train suivi
            s.text(g, s.fit(name, cx2 - cx1 - 4), cx1, by, 0xFFE0E0E0);
            String eta = eta(dep);
            int ew = font.width(eta);
            s.text(g, s.fit(dep.to().isEmpty() ? "—" : dep.to(), cx3 - ew - cx2 - 6), cx2, by,
                    0xFFA8A69C);
            // At platform is gold, derailed is red, and an arrival under 1200 ticks, one minute at
            // the 20 ticks per second used by eta(), is green.
            int ec = dep.state() == Packets.TRAIN_AT_PLATFORM ? 0xFFE3B357
                    : dep.state() == Packets.TRAIN_DERAILED ? 0xFFFF7A66
                    : dep.ticks() >= 0 && dep.ticks() < 1200 ? 0xFF8FD47A : 0xFFE0E0E0;
            s.text(g, eta, cx3 - ew, by, ec);
            UUID id = dep.train();
            // Clicking the selected train again clears the selection.
            s.hit(px + 3, by - 3, pw - 6, lineH, () ->
                    selectedTrain = id.equals(selectedTrain) ? null : id);
            by += lineH;
        }

        // pied : suivi du train sélectionné, sinon rappel du train suivi
        int fy = bottom - footer + 4;
        g.fill(px + 4, fy - 3, px + pw - 4, fy - 2, 0x40FFFFFF);
        UUID watched = d.watched();
        // A train at the platform gets no watch button, and the footer falls back to the hint.
        if (picked != null && picked.state() != Packets.TRAIN_AT_PLATFORM) {
            Packets.Departure dep = picked;
            boolean on = dep.train().equals(watched);
            String label = Tr.t(on ? "ui.stations.unwatch" : "ui.stations.watch");
            int bw = font.width(label) + 14;
            s.small(g, s.ellipsize(Tr.t(on ? "ui.stations.watching" : "ui.stations.watch_hint", dep.name()),
                    pw - bw - 16), px + 6, fy + 4, 0xFFA8A69C);
            s.button(g, label, px + pw - 6 - bw, fy, bw, 15, !on, () -> {
                // Only sends the request; the watched marker changes when a later StationData
                // reply carries it.
                if (!ClientPhoneState.demo) Net.send(new Packets.WatchTrain(st.id(), dep.train(), !on));
            });
        } else {
            // The watched train is named only when it appears on the current board.
            String hint = watched != null && board.stream().anyMatch(b -> b.train().equals(watched))
                    ? Tr.t("ui.stations.watching",
                    board.stream().filter(b -> b.train().equals(watched)).findFirst().get().name())
                    : Tr.t("ui.stations.pick_train");
            s.small(g, s.ellipsize(hint, pw - 12), px + 6, fy + 4, 0xFFA8A69C);
        }
    }

    /** Distance en mètres, ou en kilomètres à partir de 1000. */
    private static String distance(int blocks) {
        // Example: 1840 gives "1.8" through String.format, whose decimal separator follows the
        // default locale; 655 stays in metres.
        return blocks >= 1000
                ? Tr.t("ui.stations.km", String.format("%.1f", blocks / 1000f))
                : Tr.t("ui.stations.m", blocks);
    }

    /** Arrivée : à quai, déraillé, inconnue, imminente, en secondes ou en minutes. */
    private static String eta(Packets.Departure d) {
        if (d.state() == Packets.TRAIN_AT_PLATFORM) return Tr.t("ui.stations.at_platform");
        if (d.state() == Packets.TRAIN_DERAILED) return Tr.t("ui.stations.derailed");
        int t = d.ticks();
        if (t < 0) return "?";
        // Under 100 ticks, five seconds, the train is shown as arriving now.
        if (t < 100) return Tr.t("ui.stations.now");
        int sec = t / 20;
        // Example: 740 ticks is 37 s, shown as 35; 100 ticks is 5 s, shown as 5.
        if (sec < 60) return Tr.t("ui.stations.sec", Math.max(5, sec / 5 * 5)); // granularité 5 s
        // Rounds to the nearest minute: 2400 ticks is 120 s, giving 150 / 60 = 2; 10900 ticks is
        // 545 s, giving 9.
        return Tr.t("ui.stations.min", (sec + 30) / 60);
    }

    /**
     * Greedy word wrap on single spaces; a word wider than w still gets a line of its own, because
     * it is only moved down when the line already holds text.
     */
    private List<String> wrap(String text, int w) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (s.smallWidth(next) > w && !line.isEmpty()) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    private static java.nio.file.Path favFile(UUID me) {
        return fr.syvalio.client.ClientPaths.apps().resolve(me + "_stations.txt");
    }

    private static void loadFavourites() {
        UUID me = Minecraft.getInstance().getUser().getProfileId();
        // The file is read once per profile, not on every frame.
        if (me.equals(favOwner)) return;
        favOwner = me;
        favourites.clear();
        // Demo mode marks the first two demo stations and reads no file.
        if (ClientPhoneState.demo) {
            favourites.add(DEMO.stations().get(0).id());
            favourites.add(DEMO.stations().get(1).id());
            return;
        }
        try {
            java.nio.file.Path f = favFile(me);
            if (!java.nio.file.Files.exists(f)) return;
            for (String line : java.nio.file.Files.readAllLines(f, java.nio.charset.StandardCharsets.UTF_8)) {
                // Each line is trimmed; lines that are not a UUID, blank ones included, are
                // skipped.
                try { favourites.add(UUID.fromString(line.trim())); }
                catch (IllegalArgumentException ignored) { /* ligne invalide : ignorée */ }
            }
        } catch (java.io.IOException e) {
            fr.syvalio.SyvaLio.LOGGER.warn("Gares favorites illisibles", e);
        }
    }

    private static void toggleFavourite(UUID id) {
        // remove() returns false when the id was absent, so it is added instead; the LinkedHashSet
        // puts a new favourite last among the favourites.
        if (!favourites.remove(id)) favourites.add(id);
        // In demo mode, or before any load, the change stays in memory only.
        if (ClientPhoneState.demo || favOwner == null) return;
        // copie prise avant l'écriture en tâche de fond
        List<String> lines = favourites.stream().map(UUID::toString).toList();
        java.nio.file.Path f = favFile(favOwner);
        PhotoLibrary.IO.execute(() -> {
            try {
                java.nio.file.Files.createDirectories(f.getParent());
                // Files.write with no options creates or truncates the file, so the whole set
                // replaces the previous contents.
                java.nio.file.Files.write(f, lines, java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                fr.syvalio.SyvaLio.LOGGER.warn("Gares favorites non enregistrées", e);
            }
        });
    }

    /** Jeu de démonstration : cinq gares et un tableau montrant les trois états de départ. */
    private static final UUID CENTRAL = UUID.nameUUIDFromBytes("central".getBytes());
    private static final UUID EXPRESS = UUID.nameUUIDFromBytes("express".getBytes());
    /**
     * The watched train is EXPRESS, so the demo board shows the watch marker and the unwatch
     * button when it is picked.
     */
    static final Packets.StationData DEMO = new Packets.StationData(
            List.of(new Packets.StationRow(CENTRAL, "Gare Centrale", 42),
                    new Packets.StationRow(UUID.nameUUIDFromBytes("port".getBytes()), "Port", 310),
                    new Packets.StationRow(UUID.nameUUIDFromBytes("mine".getBytes()), "Mine Nord", 1840),
                    new Packets.StationRow(UUID.nameUUIDFromBytes("village".getBytes()), "Village", 655),
                    new Packets.StationRow(UUID.nameUUIDFromBytes("nether".getBytes()), "Nether Hub", -1)),
            CENTRAL,
            List.of(new Packets.Departure(UUID.nameUUIDFromBytes("navette".getBytes()), "Navette", "", 0, Packets.TRAIN_AT_PLATFORM),
                    new Packets.Departure(EXPRESS, "Express Nord", "Mine Nord", 2400, Packets.TRAIN_COMING),
                    new Packets.Departure(UUID.nameUUIDFromBytes("cargo".getBytes()), "Cargo 3", "Port", 10900, Packets.TRAIN_COMING),
                    new Packets.Departure(UUID.nameUUIDFromBytes("fret".getBytes()), "Fret Laiton", "Usine", -1, Packets.TRAIN_DERAILED)),
            EXPRESS);

    /** Démo : Gare Centrale et Express Nord sélectionnés. */
    void demoPick() {
        // Setting selected here skips the automatic initial selection in draw().
        selected = CENTRAL;
        selectedTrain = EXPRESS;
    }
}
