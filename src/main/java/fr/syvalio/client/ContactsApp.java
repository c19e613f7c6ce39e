/*
 * Shows the tablet's contacts screen and turns taps into contact actions. On a phone it is one
 * column that drills into a single contact card or the add-by-number panel. Otherwise the contact
 * list sits beside a side panel for adding a number and giving yours to nearby players. Everything
 * is redrawn each frame from ClientPhoneState, so adding, answering, removing, blocking, calling
 * and giving a number all go out as packets through Net.send, and the list only changes when that
 * state changes. The only state kept here is phoneContact and phoneAdd, which back() and reset()
 * clear.
 */
package fr.syvalio.client;

import fr.syvalio.network.Packets;
import fr.syvalio.server.PhoneDirectory;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;

final class ContactsApp extends TabletApp {
    ContactsApp(TabletScreen s) {
        super(s);
    }

    // Enter in the number box adds the number
    @Override
    boolean keyPressed(int key, int scan, int mods) {
        // Returns false, so the key passes on, unless the key is one of the two Enter codes and
        // the number box has focus; returning true consumes the key.
        if (key != 257 && key != 335 || !s.numberBox.isFocused()) return false;
        addNumber();
        return true;
    }

    @Override
    void draw(GuiGraphics g) {
        s.stone(g);
        int top = s.areaTop() + 4;
        int bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6;
        int w = s.SW - 12;

        if (s.phone) {
            drawPhone(g, x0, top, w, bottom);
            return;
        }

        // The side panel takes 36% of the width, kept between 150 and 220 px; with w = 500 that
        // gives pw = 180, listW = 312 and px = x0 + 320.
        int pw = Math.max(150, Math.min(220, w * 36 / 100));
        int listW = w - pw - 8;
        int px = x0 + listW + 8;

        // ---- add-by-number panel ----
        drawSide(g, px, top, pw, bottom);

        // ---- contact list ----
        drawList(g, x0, top, listW, bottom);
    }

    /**
     * The contact whose card is open on the phone layout; null shows the list.
     */
    UUID phoneContact;
    /**
     * True while the phone layout shows the add-by-number panel in place of the list.
     */
    boolean phoneAdd;

    @Override
    boolean back() {
        // Acts only on the phone layout with this app showing; false lets the caller handle back
        // itself.
        if (!s.phone || s.app != TabletScreen.App.CONTACTS) return false;
        // Undoes one level per press: the add panel closes first, then the open card.
        if (phoneAdd) phoneAdd = false;
        else if (phoneContact != null) phoneContact = null;
        else return false;
        return true;
    }

    @Override
    void reset() {
        phoneContact = null;
        phoneAdd = false;
    }

    private void drawPhone(GuiGraphics g, int x0, int top, int w, int bottom) {
        if (phoneAdd) {
            int t = s.backRow(g, x0, top, w, Tr.t("ui.contacts.add_title"), this::back);
            drawSide(g, x0, t, w, bottom);
            return;
        }
        // Looks the open contact up again each frame, so a contact removed or changed since it was
        // tapped is picked up.
        Packets.Contact c = phoneContact == null ? null
                : ClientPhoneState.contacts.stream().filter(k -> k.uuid().equals(phoneContact))
                        .findFirst().orElse(null);
        if (c != null) {
            int t = s.backRow(g, x0, top, w, null, this::back);
            drawCard(g, c, x0, t, w, bottom);
            return;
        }
        // The open contact is no longer in the list, so the card state is dropped and the list is
        // drawn.
        phoneContact = null;
        s.button(g, "+ " + Tr.t("ui.contacts.add_title"), x0, top, w, 14, true,
                () -> phoneAdd = true);
        // Leaves 18 px for the 14 px add button above it plus a 4 px gap.
        drawList(g, x0, top + 18, w, bottom);
    }

    /** One contact on its own (the phone's tap target). */
    private void drawCard(GuiGraphics g, Packets.Contact c, int x0, int top, int w, int bottom) {
        s.panel(g, x0, top, w, 44);
        s.face(g, c, x0 + 6, top + 6, 32);
        s.text(g, s.fit(c.name(), w - 50), x0 + 44, top + 8, 0xFFE0E0E0);
        s.text(g, c.number(), x0 + 44, top + 20, 0xFFE3B357);
        s.dot(g, x0 + 44, top + 33, c.online());
        s.small(g, Tr.t(c.online() ? "ui.contacts.online" : "ui.contacts.offline"),
                x0 + 50, top + 32, 0xFFA8A69C);
        // Buttons are 18 px high and step down 21 px, leaving a 3 px gap.
        int y = top + 50;
        s.button(g, Tr.t("ui.contacts.msg"), x0, y, w, 18, true, () -> {
            s.messages.thread = c.uuid();
            s.openApp(TabletScreen.App.MESSAGES);
        });
        y += 21;
        s.button(g, Tr.t("ui.contacts.call"), x0, y, w, 18, true, () -> {
            // Checks refuseLocked before switching to the calls app, so a refused call changes
            // neither the app nor sends anything.
            if (TabletScreen.refuseLocked(TabletScreen.App.CALLS)) return;
            s.app = TabletScreen.App.CALLS;
            Net.send(new Packets.StartCall(c.uuid()));
        });
        y += 21;
        String ring = NotifSettings.perContact.get(c.uuid());
        s.button(g, "♪ " + Tr.t("ui.contacts.ringtone",
                ring == null ? Tr.t("ui.contacts.ring_default") : SoundBank.label(ring)),
                x0, y, w, 18, ring != null, () -> cycleRingtone(c.uuid()));
        y += 21;
        // When asked reports a pending removal, the label turns into the confirm text; the packet
        // goes out only when ask returns true on a tap.
        boolean sure = s.asked(c.uuid());
        s.button(g, sure ? Tr.t("ui.contacts.remove_confirm", c.name()) : "× "
                + Tr.t("ui.contacts.remove"), x0, y, w, 18, false, () -> {
            if (s.ask(c.uuid())) {
                Net.send(new Packets.RemoveContact(c.uuid()));
                phoneContact = null;
            }
        });
    }

    private void drawSide(GuiGraphics g, int px, int top, int pw, int bottom) {
        // The add panel is 62 px high; the give-number panel starts 6 px below it and fills down
        // to bottom.
        s.panel(g, px, top, pw, 62);
        s.text(g, Tr.t("ui.contacts.add_title"), px + 6, top + 6, 0xFFE3B357);
        s.field(g, s.numberBox, px + 6, top + 19, pw - 12);
        String add = Tr.t("ui.contacts.add");
        int aw = font.width(add) + 14;
        s.button(g, add, px + pw - 6 - aw, top + 39, aw, 16, true, this::addNumber);
        s.small(g, Tr.t("ui.contacts.enter_add"), px + 6, top + 44, 0xFFA8A69C);

        // ---- give my number ----
        int gy = top + 68;
        s.panel(g, px, gy, pw, bottom - gy);
        s.text(g, Tr.t("ui.contacts.give_title"), px + 6, gy + 6, 0xFFE3B357);
        s.text(g, ClientPhoneState.number, px + 6, gy + 18, 0xFFE0E0E0);
        String give = Tr.t("ui.contacts.give");
        int ny = gy + 32;
        int gw = font.width(give) + 12;
        List<Nearby> near = nearby();
        for (Nearby n : near) {
            // Stops before a 16 px row would pass 2 px above the panel bottom; rows step 18 px.
            if (ny + 16 > bottom - 2) break;
            s.bar(g, px + 4, ny, pw - 8 - gw - 2, 16);
            s.face(g, n.uuid(), true, px + 7, ny + 2, 12);
            s.text(g, s.fit(n.name(), pw - 34 - gw), px + 23, ny + 4, 0xFFE6E2D6);
            s.button(g, give, px + pw - 4 - gw, ny, gw, 16, false,
                () -> Net.send(new Packets.GiveNumber(n.uuid())));
            ny += 18;
        }
        // With nobody near, ny is still gy + 32, so the note sits just under your own number.
        if (near.isEmpty()) s.small(g, Tr.t("ui.contacts.nobody_near"),
                px + 6, ny + 2, 0xFFA8A69C);
    }

    // =============================================================== list

    private void drawList(GuiGraphics g, int x0, int top, int listW, int bottom) {
        List<Packets.Contact> list = ClientPhoneState.contacts;
        s.text(g, Tr.t("ui.contacts.title", list.size()), x0, top + 3, 0xFFE3B357);
        int y = top + 16;
        // The three hint lines show only when there are neither contacts nor pending requests.
        if (list.isEmpty() && ClientPhoneState.requests.isEmpty()) {
            s.small(g, Tr.t("ui.contacts.empty1"), x0 + 2, y + 4, 0xFFA8A69C);
            s.small(g, Tr.t("ui.contacts.empty2"), x0 + 2, y + 16, 0xFFA8A69C);
            s.small(g, Tr.t("ui.contacts.empty3"), x0 + 2, y + 26, 0xFFA8A69C);
        }
        String yes = Tr.t("ui.contacts.accept");
        String no = Tr.t("ui.contacts.refuse");
        int yesW = font.width(yes) + 12;
        int noW = font.width(no) + 12;
        for (Packets.Contact c : ClientPhoneState.requests) {
            // Requests stop 40 px above the bottom, so some room always stays for contacts.
            if (y + 18 > bottom - 40) break;
            s.headSlot(g, c, x0, y);
            int bx = x0 + 20;
            int bw = listW - 20 - yesW - noW - 4;
            s.brassBar(g, bx, y, bw, 18);
            s.text(g, s.fit(Tr.t("ui.contacts.asks", c.name(), c.number()), bw - 12),
                    bx + 6, y + 5, 0xFFE3B357);
            s.button(g, yes, bx + bw + 2, y, yesW, 18, true,
                    () -> Net.send(new Packets.AnswerContact(c.uuid(), true)));
            s.button(g, no, bx + bw + 4 + yesW, y, noW, 18, false,
                    () -> Net.send(new Packets.AnswerContact(c.uuid(), false)));
            y += 20;
        }
        String msgL = Tr.t("ui.contacts.msg");
        String callL = Tr.t("ui.contacts.call");
        int msgW = font.width(msgL) + 12;
        int callW = font.width(callL) + 12;
        int delW = 16;
        int ringW = 16;
        // Visible rows are (bottom - y + 2) / 20, at least 1; with bottom - y = 98 that is 5 rows,
        // and clampScroll gives how many contacts to skip from the top.
        int skip = s.clampScroll(list.size(), Math.max(1, (bottom - y + 2) / 20));
        for (Packets.Contact c : list.subList(skip, list.size())) {
            if (y + 18 > bottom) break;
            s.headSlot(g, c, x0, y);

            if (s.phone) {
                // the row opens the card
                int bx = x0 + 20;
                int bw = listW - 20;
                s.bar(g, bx, y, bw, 18);
                if (s.inside(bx, y, bw, 18)) g.fill(bx + 2, y + 2, bx + bw - 2, y + 16, 0x30FFFFFF);
                s.dot(g, bx + 5, y + 7, c.online());
                s.text(g, s.fit(c.name(), bw - 24 - font.width(c.number())), bx + 11, y + 5, 0xFFE6E2D6);
                s.text(g, c.number(), bx + bw - 6 - font.width(c.number()), y + 5, 0xFFE3B357);
                // The id is copied into a local so the tap handler keeps this row's contact.
                UUID id = c.uuid();
                // The whole row, head slot included, is the tap target that opens the card.
                s.hit(x0, y, listW, 18, () -> phoneContact = id);
                y += 20;
                continue;
            }

            boolean sure = s.asked(c.uuid());
            int bx = x0 + 20;
            // The name bar gets what the four buttons and their four 2 px gaps leave over.
            int bw = listW - 20 - msgW - callW - ringW - delW - 8;
            s.bar(g, bx, y, bw, 18);
            s.dot(g, bx + 5, y + 7, c.online());
            if (sure) {
                s.text(g, s.fit(Tr.t("ui.contacts.remove_confirm", c.name()), bw - 16),
                        bx + 11, y + 5, 0xFFFF7A66);
            } else {
                s.text(g, s.fit(c.name(), bw - 24 - font.width(c.number())),
                        bx + 11, y + 5, 0xFFE6E2D6);
                s.text(g, c.number(), bx + bw - 6 - font.width(c.number()), y + 5, 0xFFE3B357);
            }
            s.button(g, msgL, bx + bw + 2, y, msgW, 18, false, () -> {
                s.messages.thread = c.uuid();
                s.openApp(TabletScreen.App.MESSAGES);
            });
            s.button(g, callL, bx + bw + 4 + msgW, y, callW, 18, false, () -> {
                if (TabletScreen.refuseLocked(TabletScreen.App.CALLS)) return;
                s.app = TabletScreen.App.CALLS;
                Net.send(new Packets.StartCall(c.uuid()));
            });
            String ring = NotifSettings.perContact.get(c.uuid());
            int rx = bx + bw + 6 + msgW + callW;
            s.button(g, "♪", rx, y, ringW, 18, ring != null,
                    () -> cycleRingtone(c.uuid()));
            if (s.inside(rx, y, ringW, 18)) {
                String tip = Tr.t("ui.contacts.ringtone",
                        ring == null ? Tr.t("ui.contacts.ring_default") : SoundBank.label(ring));
                int tw = s.smallWidth(tip) + 8;
                // Moves the tooltip left so it ends at least 4 px inside the screen's right edge.
                int tx = Math.min(rx, s.SX + s.SW - 4 - tw);
                g.fill(tx, y - 11, tx + tw, y - 1, 0xEE15171B);
                s.small(g, tip, tx + 4, y - 9, 0xFFE3B357);
            }
            s.button(g, "×", rx + ringW + 2, y, delW, 18, false,
                    () -> { if (s.ask(c.uuid())) Net.send(new Packets.RemoveContact(c.uuid())); });
            y += 20;
        }

        // Blocked numbers: unblock one tap away.
        List<Packets.Contact> blocked = ClientPhoneState.blocked;
        // Shown only when someone is blocked and enough room is left below the contacts.
        if (!blocked.isEmpty() && y + 34 <= bottom) {
            y += 4;
            s.text(g, Tr.t("ui.contacts.blocked", blocked.size()), x0, y + 3, 0xFFA8A69C);
            y += 16;
            String unblockL = Tr.t("ui.contacts.unblock");
            int ubW = font.width(unblockL) + 12;
            for (Packets.Contact c : blocked) {
                if (y + 18 > bottom) break;
                s.headSlot(g, c, x0, y);
                int bx = x0 + 20;
                int bw = listW - 20 - ubW - 2;
                s.bar(g, bx, y, bw, 18);
                // When the name is just the number, the number is shown once, and the name area
                // gets the width the right-hand number would have used.
                boolean named = !c.name().equals(c.number());
                s.text(g, s.fit(named ? c.name() : c.number(),
                        bw - 16 - (named ? font.width(c.number()) : 0)),
                        bx + 6, y + 5, 0xFFA8A69C);
                if (named) {
                    s.text(g, c.number(), bx + bw - 6 - font.width(c.number()),
                            y + 5, 0xFFA8A69C);
                }
                UUID id = c.uuid();
                s.button(g, unblockL, bx + bw + 2, y, ubW, 18, false,
                        () -> Net.send(new Packets.Block(id, false)));
                y += 20;
            }
        }
    }

    // ============= per-contact ringtone + nearby list =======================

    private record Nearby(UUID uuid, String name) {}

    /** Steps the private ring of one contact through each sound in turn, then back to the default. */
    private void cycleRingtone(UUID who) {
        // Reloads the settings before changing the per-contact map, so the save writes the current
        // stored state plus this change.
        NotifSettings.load();
        String now = NotifSettings.perContact.get(who);
        List<SoundBank.Sound> all = SoundBank.all();
        int i = -1;
        // No match leaves i = -1, so a contact on the default ring moves to the first sound.
        for (int k = 0; k < all.size(); k++) if (all.get(k).id().equals(now)) i = k;
        int next = i + 1;
        // Past the last sound, the entry is removed and the contact goes back to the default; with
        // 3 sounds and the current one at index 2, next = 3 selects the default.
        if (next >= all.size()) {
            NotifSettings.perContact.remove(who);
            ClientPhoneState.notice(Tr.t("ui.contacts.ring_default_notice"));
        } else {
            String id = all.get(next).id();
            NotifSettings.perContact.put(who, id);
            // Plays the new sound once at the notification volume as a preview.
            SoundBank.play(id, NotifSettings.volume);
            ClientPhoneState.notice(Tr.t("ui.contacts.ringtone", all.get(next).label()));
        }
        NotifSettings.save();
    }

    private List<Nearby> nearby() {
        // Demo mode returns two fixed entries, both carrying your own UUID.
        if (ClientPhoneState.demo) {
            return List.of(new Nearby(ClientPhoneState.me, "Nina_Redstone"),
                    new Nearby(ClientPhoneState.me, "Zeppelin"));
        }
        if (minecraft.player == null || minecraft.level == null) return List.of();
        // Squared distances are compared, so 16 blocks means distanceToSqr ≤ 256; the list is
        // sorted nearest first.
        double range = 16.0;
        return minecraft.level.players().stream()
                .filter(p -> p != minecraft.player && !p.isSpectator() && !p.isInvisible())
                .filter(p -> p.distanceToSqr(minecraft.player) <= range * range)
                .sorted(Comparator.comparingDouble(
                        p -> p.distanceToSqr(minecraft.player)))
                .map(p -> new Nearby(p.getUUID(), p.getGameProfile().getName()))
                .toList();
    }

    private void addNumber() {
        String n = PhoneDirectory.normalize(s.numberBox.getValue());
        // An empty result from normalize means the input was rejected, so a notice is shown and
        // nothing is sent.
        if (n.isEmpty()) {
            ClientPhoneState.notice(Tr.t("ui.contacts.eight_digits"));
            return;
        }
        Net.send(new Packets.AddContact(n));
        // The box is cleared only after a send, so rejected input stays there to be corrected.
        s.numberBox.setValue("");
    }
}
