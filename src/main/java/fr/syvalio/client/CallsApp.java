/*
 * Draws the calls tab in one of three modes, chosen each frame from the state of
 * ClientPhoneState.call: state 0 shows the contact and group list, state 3 shows the video call,
 * and any other state shows a centred call card. Clicks are wired up while drawing, through
 * s.button and s.hit callbacks, and those callbacks send packets with Net or change local fields.
 * The group selection and the inviting flag persist from frame to frame. reset clears only
 * inviting, and back consumes one back press while the invite panel is open.
 */
package fr.syvalio.client;

import fr.syvalio.network.Packets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;

/** Onglet Appels — liste cliquable, sélection de groupe, UI selon l'état de l'appel. */
final class CallsApp extends TabletApp {
    /**
     * Contacts ticked for a group call, kept in tick order. Each list draw removes any entry whose
     * contact is missing or offline, and starting the group call copies the set and then clears
     * it.
     */
    final Set<UUID> group = new LinkedHashSet<>();
    /** Panneau « ajouter quelqu'un à l'appel » pendant un appel vidéo. */
    private boolean inviting;

    CallsApp(TabletScreen s) { super(s); }

    @Override
    void reset() { inviting = false; }

    @Override
    boolean back() {
        // Returning false lets the caller handle back as usual; while the invite panel is shown,
        // back only closes that panel.
        if (!inviting || ClientPhoneState.call.state() != Packets.CALL_ACTIVE) return inviting = false;
        inviting = false;
        return true;
    }

    @Override
    void draw(GuiGraphics g) {
        s.stone(g);
        int top = s.areaTop() + 4, bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6, w = s.SW - 12;
        Packets.CallState call = ClientPhoneState.call;
        // The video call takes the whole area and returns, so the card code below never sees state
        // 3.
        if (call.state() == Packets.CALL_ACTIVE) { drawVideoCall(g, call, top, bottom, x0, w); return; }
        inviting = false;
        if (call.state() != Packets.CALL_IDLE) {
            // active is always false, so rest never gets the extra 45 px and the timer and meter
            // block below is never drawn.
            boolean active = false;
            // Carte dimensionnée et centrée selon la hauteur disponible
            int avail = bottom - top;
            int rest = 60 + (active ? 45 : 0) + 12 + 18 + 8;
            // With rest at 98, heads are 3 units when at least 52 px are left over, otherwise 2.
            // Example: avail 140 leaves 42, so head is 2, need is 98+32+4=134, cardH is 134 and
            // cardY is top+3.
            int head = avail - rest >= 52 ? 3 : 2;        // têtes réduites quand ça presse
            int need = rest + head * 16 + 4;
            // The card is at most 260 px wide and always narrower than the content width by 12 px.
            int cw = Math.min(260, w - 12);
            int cx = s.SX + s.SW / 2;
            int cardX = cx - cw / 2, cardH = Math.min(avail, need);
            int cardY = top + (avail - cardH) / 2;
            s.panel(g, cardX, cardY, cw, cardH);
            // State 1 is outgoing and state 2 is incoming, and each uses the group variant when
            // the call has a group name. Any other non-zero state gets the private label.
            String status = switch (call.state()) {
                case Packets.CALL_OUTGOING -> call.group().isEmpty() ? Tr.t("ui.calls.calling")
                        : Tr.t("ui.calls.calling_group", Tr.msg(call.group()));
                case Packets.CALL_INCOMING -> call.group().isEmpty() ? Tr.t("ui.calls.incoming")
                        : Tr.t("ui.calls.incoming_group", Tr.msg(call.group()));
                default -> Tr.t("ui.calls.private");
            };
            int y = cardY + 8;
            s.brassBar(g, cardX + 8, y, cw - 16, 16);
            s.centered(g, s.fit(status, cw - 24), cx, y + 4, 0xFFE3B357);
            y += 24;
            int hs = head * 16 + 4;
            List<Packets.Party> others = call.parties();
            // Outgoing calls to several parties get one bubble each. n counts how many (hs+4)
            // slots fit in cw-12. Example: cw 260 and hs 52 give 248/56, so 4 bubbles. The row
            // width n*(hs+4)-4 drops the trailing gap so the row centres on cx.
            if (call.state() == Packets.CALL_OUTGOING && others.size() > 1) {
                // Appel sortant multi-tablettes : une bulle par tablette appelée,
                // autant que la carte peut en contenir.
                int n = Math.min(others.size(), (cw - 12) / (hs + 4));
                int hx = cx - (n * (hs + 4) - 4) / 2;
                for (Packets.Party p : others.subList(0, n)) {
                    s.slotFrame(g, hx, y, hs, hs);
                    // The boolean given to face is true only when the party's name differs from
                    // its number.
                    s.face(g, p.uuid(), !p.name().equals(p.number()), hx + 2, y + 2, hs - 4);
                    hx += hs + 4;
                }
            } else {
                s.slotFrame(g, cx - hs / 2, y, hs, hs);
                s.face(g, call.other(), !call.name().equals(call.number()), cx - hs / 2 + 2, y + 2, hs - 4);
            }
            y += hs + 8;
            String names = call.name();
            if (call.state() == Packets.CALL_OUTGOING && others.size() > 1)
                // Appel sortant multi-tablettes : tous les noms.
                names = String.join(", ", others.stream().map(Packets.Party::name).toList());
            String under;
            // With two or more parties, an incoming call shows the party count plus one, counting
            // the local player. An outgoing call shows the number of tablets ringing. Otherwise
            // the card shows the number.
            if (others.size() >= 2)
                under = call.state() == Packets.CALL_INCOMING
                        ? Tr.t("ui.calls.group_players", others.size() + 1)
                        : Tr.t("ui.calls.ringing_tablets", others.size());
            else under = call.number();
            s.centered(g, s.fit(names, cw - 16), cx, y, 0xFFE0E0E0);
            y += 11;
            s.centered(g, under, cx, y, 0xFFA8A69C);
            y += 9;
            if (active) {
                y += 8;
                // The elapsed time is clamped at zero so a start time slightly in the future never
                // shows negative seconds.
                long secs = Math.max(0, (System.currentTimeMillis() - ClientPhoneState.callStartLocal) / 1000);
                String t = String.format("%02d:%02d", secs / 60, secs % 60);
                g.pose().pushPose();
                g.pose().translate(cx - font.width(t), y, 0);
                g.pose().scale(2, 2, 1);
                g.drawString(font, t, 0, 0, 0xFFE3B357, false);
                g.pose().popPose();
                y += 22;
                // vumètre : barres oscillantes (décoratif)
                long tick = System.currentTimeMillis() / 120;
                for (int i = 0; i < 13; i++) {
                    // Each bar is between 3 and 15 px tall, and its phase is offset by its index.
                    int h = 3 + (int)(Math.abs(Math.sin((tick + i * 7) * 0.6)) * 12);
                    g.fill(cx - 39 + i * 6, y + 15 - h, cx - 35 + i * 6, y + 15, 0xFF74C25A);
                }
            }
            // boutons en bas de la carte
            int by = cardY + cardH - 8 - 18;
            if (call.state() == Packets.CALL_INCOMING) {
                s.button(g, Tr.t("ui.calls.answer"), cx - 84, by, 80, 18, true,
                        () -> Net.send(new Packets.AnswerCall(true)));
                s.buttonColored(g, Tr.t("ui.calls.decline"), cx + 4, by, 80, 18, 0xFFC8281E,
                        () -> Net.send(new Packets.AnswerCall(false)));
            } else {
                s.buttonColored(g, Tr.t("ui.calls.hang_up"), cx - 45, by, 90, 18, 0xFFC8281E,
                        () -> Net.send(new Packets.HangUp()));
            }
            return;
        }
        int y = top;
        if (!ClientPhoneState.voice) {
            s.bar(g, x0, y, w, 16);
            s.text(g, s.fit(Tr.t("ui.calls.no_voice"), w - 12), x0 + 6, y + 4, 0xFFFF7A66);
            y += 20;
        }
        List<Packets.Contact> list = ClientPhoneState.contacts;
        // Pruning runs before the count check below, so the group button never counts people who
        // have gone offline or left the contacts.
        group.removeIf(u -> list.stream().noneMatch(c -> c.uuid().equals(u) && c.online()));
        s.text(g, Tr.t("ui.calls.title"), x0, y + 2, 0xFFE3B357);
        // The group call button needs voice and at least two ticks. Otherwise, with voice and more
        // than one contact, a hint is shown in its place.
        if (ClientPhoneState.voice && group.size() >= 2) {
            String l = Tr.t("ui.calls.call_group", group.size());
            int gw = font.width(l) + 14;
            s.button(g, l, x0 + w - gw, y - 2, gw, 14, true, () -> {
                // The set is copied into the packet before it is cleared, so clearing does not
                // affect what is sent.
                Net.send(new Packets.StartCall(List.copyOf(group)));
                group.clear();
            });
        } else if (ClientPhoneState.voice && list.size() > 1) {
            String l = Tr.t("ui.calls.group_hint");
            s.small(g, l, x0 + w - s.smallWidth(l), y + 3, 0xFFA8A69C);
        }
        y += 14;
        // Groupes puis contacts, défilés ensemble. Une rangée = 18 px + 2 de marge.
        List<Packets.GroupInfo> groups = List.copyOf(ClientPhoneState.groups.values());
        int rows = (bottom - y) / 20;
        // Groups and contacts share one scroll offset. Groups are skipped first, then contacts
        // from skip minus the group count. Example: with 3 groups and skip 5, no group is drawn
        // and contacts start at index 2.
        int skip = s.clampScroll(groups.size() + list.size(), Math.max(1, rows));
        for (Packets.GroupInfo gi : groups.subList(Math.min(skip, groups.size()), groups.size())) {
            // A row is drawn only if all 18 px fit; the first row that doesn't fit ends the loop.
            if (y + 18 > bottom) break;
            drawGroup(g, gi, x0, y, w);
            y += 20;
        }
        for (Packets.Contact c : list.subList(Math.max(0, skip - groups.size()), list.size())) {
            if (y + 18 > bottom) break;
            boolean canCall = c.online() && ClientPhoneState.voice;
            String callL = Tr.t("ui.calls.call");
            int cbw = font.width(callL) + 14;
            s.headSlot(g, c, x0, y);
            // A callable contact's bar leaves room for the call button, a 2 px gap and the 20 px
            // checkbox slot.
            int bx = x0 + 20, bw = w - 20 - (canCall ? cbw + 2 + 20 : 0);
            s.bar(g, bx, y, bw, 18);
            s.dot(g, bx + 5, y + 7, c.online());
            String right = c.online() ? c.number() : Tr.t("ui.calls.offline", c.number());
            s.text(g, s.fit(c.name(), bw - 24 - font.width(right)), bx + 11, y + 5,
                    c.online() ? 0xFFE6E2D6 : 0xFFA8A69C);
            s.text(g, right, bx + bw - 6 - font.width(right), y + 5,
                    c.online() ? 0xFFE3B357 : 0xFFA8A69C);
            if (canCall) {
                checkbox(g, bx + bw + 2, y, group.contains(c.uuid()), () -> {
                    // remove returns false when the id is absent, so one click toggles the tick
                    // either way.
                    if (!group.remove(c.uuid())) group.add(c.uuid());
                });
                // The per-contact call button starts a one-to-one call and ignores the group
                // selection.
                s.button(g, callL, x0 + w - cbw, y, cbw, 18, true, () -> Net.send(new Packets.StartCall(c.uuid())));
            }
            y += 20;
        }
        if (list.isEmpty() && groups.isEmpty())
            s.centered(g, Tr.t("ui.calls.no_contacts"), s.SX + s.SW / 2, (y + bottom) / 2 - 4, 0xFFA8A69C);
    }

    /** Ligne d'un groupe enregistré : lancer l'appel de groupe (ou rejoindre l'appel déjà en cours). */
    private void drawGroup(GuiGraphics g, Packets.GroupInfo gi, int x0, int y, int w) {
        // A non-zero inCall count switches the label to join, but both labels send the same
        // GroupCallStart packet.
        boolean on = gi.inCall() > 0;
        String l = on ? Tr.t("ui.groups.join_call", gi.inCall()) : Tr.t("ui.groups.call_all");
        // Without voice bw is 0, so no button is drawn and the bar takes the full row width.
        int bw = ClientPhoneState.voice ? font.width(l) + 14 : 0;
        s.slotFrame(g, x0, y, 18, 18);
        s.face(g, gi.id(), true, x0 + 1, y + 1, 16);
        int bx = x0 + 20, rw = w - 20 - (bw > 0 ? bw + 2 : 0);
        s.bar(g, bx, y, rw, 18);
        String right = Tr.t("ui.groups.members", gi.size());
        s.text(g, s.fit(ClientPhoneState.groupName(gi), rw - 24 - font.width(right)), bx + 11, y + 5, 0xFFE6E2D6);
        s.text(g, right, bx + rw - 6 - font.width(right), y + 5, 0xFFE3B357);
        if (bw > 0)
            s.button(g, l, x0 + w - bw, y, bw, 18, true,
                    () -> Net.send(new Packets.GroupCallStart(gi.id())));
    }

    private void checkbox(GuiGraphics g, int x, int y, boolean on, Runnable action) {
        s.slotFrame(g, x, y, 18, 18);
        // The inner green square marks a tick. The gold outline appears only while the pointer is
        // inside the box.
        if (on) g.fill(x + 4, y + 4, x + 14, y + 14, 0xFF74C25A);
        if (s.inside(x, y, 18, 18)) g.renderOutline(x, y, 18, 18, 0xFFE3B357);
        s.hit(x, y, 18, 18, action);
    }

    /** Panneau = liste de contacts en ligne, appel instantané. */
    private void drawInvite(GuiGraphics g, Packets.CallState call, int top, int bottom, int x0, int w) {
        s.text(g, Tr.t("ui.calls.invite_title"), x0, top + 3, 0xFFE3B357);
        s.button(g, Tr.t("ui.calls.back"), x0 + w - 52, top, 52, 14, false, () -> inviting = false);
        int y = top + 19;
        boolean any = false;
        for (Packets.Contact c : ClientPhoneState.contacts) {
            // Offline contacts and anyone already among the call's parties are skipped. Running
            // out of height stops the list, and any contacts after that point are not shown.
            if (!c.online() || call.parties().stream().anyMatch(p -> p.uuid().equals(c.uuid()))) continue;
            if (y + 18 > bottom) break;
            any = true;
            s.bar(g, x0, y, w, 18);
            if (s.inside(x0, y, w, 18)) g.fill(x0 + 2, y + 2, x0 + w - 2, y + 16, 0x30FFFFFF);
            s.face(g, c, x0 + 4, y + 3, 12);
            s.text(g, s.fit(c.name(), w - 41 - font.width(c.number())), x0 + 22, y + 5, 0xFFE6E2D6);
            s.text(g, c.number(), x0 + w - 6 - font.width(c.number()), y + 5, 0xFFE3B357);
            s.hit(x0, y, w, 18, () -> {
                // Inviting sends a one-to-one StartCall from inside the video call and closes the
                // panel.
                Net.send(new Packets.StartCall(c.uuid()));
                inviting = false;
            });
            y += 20;
        }
        if (!any) s.centered(g, Tr.t("ui.calls.nobody_online"), s.SX + s.SW / 2, (top + bottom) / 2, 0xFFA8A69C);
    }

    /** Appel vidéo : vignettes des caméras (soi inclus), mode caméra, inviter, raccrocher. */
    private void drawVideoCall(GuiGraphics g, Packets.CallState call, int top, int bottom, int x0, int w) {
        // While inviting, the invite list replaces the whole video view, including the bottom
        // buttons.
        if (inviting) { drawInvite(g, call, top, bottom, x0, w); return; }
        int by = bottom - 18;
        int availH = by - 6 - top;
        long secs = Math.max(0, (System.currentTimeMillis() - ClientPhoneState.callStartLocal) / 1000);
        String t = String.format("%02d:%02d", secs / 60, secs % 60);
        List<Packets.Party> others = call.parties();
        if (others.size() <= 1) {
            // 1-1 : vidéo 16:9 centrée
            int vw = Math.min(w, availH * 16 / 9), vh = vw * 9 / 16;
            int vx = s.SX + s.SW / 2 - vw / 2, vy = top + (availH - vh) / 2;
            // With no party listed, a Party marked as joined is built from the call's own other,
            // name and number.
            Packets.Party p = others.isEmpty() ? new Packets.Party(call.other(), call.name(), call.number(), true)
                    : others.get(0);
            tile(g, p, vx, vy, vw, vh, p.name().equals(p.number()) ? p.name() : p.name() + " · " + p.number());
            s.text(g, t, vx + vw - 5 - font.width(t), vy + 3, 0xFFE3B357);
            // vignette soi, coin bas-droite
            int pw = Math.max(48, vw / 4), ph = pw * 9 / 16;
            selfTile(g, vx + vw - pw - 4, vy + vh - ph - 4, pw, ph);
        } else {
            // Groupe : grille ; on garde le nombre de colonnes qui donne les plus grandes vignettes.
            int n = others.size() + 1, cols = 1, gap = 4, best = 0;
            for (int c = 1; c <= n; c++) {
                int r = (n + c - 1) / c;
                int cw = Math.min((w - (c - 1) * gap) / c, (availH - 10 - (r - 1) * gap) / r * 16 / 9);
                if (cw > best) { best = cw; cols = c; }
            }
            int vw = best, vh = vw * 9 / 16, rows = (n + cols - 1) / cols;
            int gh = rows * vh + (rows - 1) * gap;
            s.small(g, (call.group().isEmpty() ? "" : Tr.msg(call.group()) + " · ")
                    + Tr.t("ui.calls.group_players", n), x0, top + 1, 0xFFA8A69C);
            s.small(g, t, x0 + w - s.smallWidth(t), top + 1, 0xFFE3B357);
            // A 10 px header line is reserved, and the grid is centred vertically in the height
            // that remains.
            int y0 = top + 10 + (availH - 10 - gh) / 2;
            for (int i = 0; i < n; i++) {
                // The last row holds only the leftover tiles and is centred using its own width.
                // Example: n 3 with 2 columns puts one centred tile on row 1.
                int row = i / cols, inRow = row == rows - 1 ? n - row * cols : cols; // dernière rangée centrée
                int rowW = inRow * vw + (inRow - 1) * gap;
                int vx = s.SX + s.SW / 2 - rowW / 2 + (i % cols) * (vw + gap), vy = y0 + row * (vh + gap);
                // Indexes below others.size() are remote parties. Index n-1 is always the local
                // player's tile.
                if (i < others.size()) tile(g, others.get(i), vx, vy, vw, vh, others.get(i).name());
                else selfTile(g, vx, vy, vw, vh); // soi en dernière tuile
            }
        }
        // boutons bas : mode caméra / inviter / raccrocher — si la rangée déborde,
        // on la resserre en trois boutons de même largeur
        String cam = Tr.t("ui.calls.camera", VideoCall.mode.label());
        String invite = Tr.t("ui.calls.invite");
        int cw = font.width(cam) + 14, iw = font.width(invite) + 14, hw = 90, gap = 6;
        int total = cw + iw + hw + 2 * gap;
        int bx = s.SX + s.SW / 2 - total / 2;
        // When the natural row is wider than SW-8, the three buttons switch to equal widths with 3
        // px gaps, starting 6 px from the left edge. Only the camera and invite labels are
        // shortened to fit.
        if (total > s.SW - 8) {
            gap = 3;
            cw = hw = iw = (s.SW - 12 - 2 * gap) / 3;
            bx = s.SX + 6;
            cam = s.fit(cam, cw - 8);
            invite = s.fit(invite, iw - 8);
        }
        s.button(g, cam, bx, by, cw, 18, false, VideoCall::cycleMode);
        s.button(g, invite, bx + cw + gap, by, iw, 18, false, () -> inviting = true);
        s.buttonColored(g, Tr.t("ui.calls.hang_up"), bx + cw + iw + 2 * gap, by, hw, 18,
                0xFFC8281E, () -> Net.send(new Packets.HangUp()));
    }

    private void tile(GuiGraphics g, Packets.Party p, int x, int y, int w, int h, String label) {
        s.slotFrame(g, x - 1, y - 1, w + 2, h + 2);
        g.fill(x, y, x + w, y + h, 0xFF0B0C0E);
        // Thanks to short-circuit evaluation, drawRemote is called only for joined parties. The
        // face fallback is used when a party hasn't joined or drawRemote returns false.
        if (!p.joined() || !VideoCall.drawRemote(g, p.uuid(), x, y, w, h)) {
            // The head is 3 units on tiles at least 120 px tall, 2 units at 70 px or more, and 1
            // unit below that.
            int head = h >= 120 ? 3 : h >= 70 ? 2 : 1;   // taille de tête selon la hauteur de la tuile
            int hs = head * 16;
            int hy = y + h / 2 - hs / 2 - 2;
            s.face(g, p.uuid(), !p.name().equals(p.number()), x + w / 2 - hs / 2, hy, hs);
            String st = !p.joined() ? Tr.t("ui.calls.ringing")
                    : VideoCall.remoteOff(p.uuid()) ? Tr.t("ui.calls.camera_off") : Tr.t("ui.calls.waiting_video");
            // Tiles at least 70 px tall centre the status under the head. Shorter tiles put a
            // small ellipsized status line at the bottom.
            if (h >= 70) s.centered(g, s.fit(st, w - 8), x + w / 2, hy + hs + 6, 0xFFA8A69C);
            else s.small(g, s.ellipsize(st, w - 8), x + 4, y + h - 8, 0xFFA8A69C);
        }
        // The translucent band covers the top 14 px. The label is fitted to w-45, which leaves the
        // right side free, where the one-to-one view draws the timer.
        g.fill(x, y, x + w, y + 14, 0x99000000);
        s.text(g, s.fit(label, w - 45), x + 5, y + 3, 0xFFE0E0E0);
    }

    private void selfTile(GuiGraphics g, int x, int y, int w, int h) {
        // Filling a larger gold rectangle and then the inner dark one leaves a 1 px gold border
        // around the local player's tile.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFFE3B357);
        g.fill(x, y, x + w, y + h, 0xFF15171B);
        // When drawLocal returns false, the local player's face is shown instead, with the
        // camera-off label in OFF mode and an ellipsis otherwise.
        if (!VideoCall.drawLocal(g, x, y, w, h)) {
            int hs = h >= 70 ? 32 : 16;
            s.face(g, ClientPhoneState.me, true, x + w / 2 - hs / 2, y + h / 2 - hs / 2 - 3, hs);
            s.small(g, s.ellipsize(VideoCall.mode == VideoCall.Mode.OFF
                            ? Tr.t("ui.calls.camera_off") : "…", w - 8), x + 4, y + h - 8, 0xFFA8A69C);
        }
    }
}
