package fr.syvalio.client;

import fr.syvalio.network.Packets;
import fr.syvalio.server.GroupStore;
import fr.syvalio.server.Moderation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/** The messaging app, contacts and groups. */
final class MessagesApp extends TabletApp {
    UUID thread;                                          // opened contact or group
    UUID reporting;                                       // contact the report bar targets
    String pendingPhoto = "";
    boolean creating;
    boolean info;                                         // group info screen
    boolean adding;                                       // contact picker inside group info
    private final Set<UUID> picked = new LinkedHashSet<>();  // group picks
    private long lastSendAt;
    private int threadScroll;
    private int memberScroll;
    private int msgSplitX = Integer.MAX_VALUE;
    private Object[] hover;

    MessagesApp(TabletScreen s) {
        super(s);
    }

    @Override
    void reset() {
        threadScroll = 0;
        adding = false;
        info = false;
        creating = false;
        reporting = null;
        picked.clear();
    }

    @Override
    void onOpen() {
        if (thread != null) Net.send(new Packets.OpenThread(thread));
    }

    @Override
    boolean back() {
        if (s.app != TabletScreen.App.MESSAGES) return false;
        if (adding) adding = false;
        else if (info) info = false;
        else if (creating) creating = false;
        else if (s.phone && thread != null) thread = null;
        else return false;
        picked.clear();
        reporting = null;
        return true;
    }

    @Override
    boolean scrolled(double px, int dir) {
        if (px < msgSplitX) return false;
        if (creating || info) memberScroll = Math.max(0, memberScroll - dir);
        else threadScroll = Math.max(0, threadScroll + dir);
        return true;
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) return false;
        if (s.messageBox.isFocused()) {
            sendMessage();
            return true;
        } else if (s.groupBox.isFocused()) {
            if (info) rename();
            else if (creating) create();
            return true;
        }
        return false;
    }

    boolean showsMessageBox() {
        return thread != null && !creating && !info && s.gallery.viewPhoto == null && reporting == null && !ClientPhoneState.isBlocked(thread);
    }

    boolean showsGroupBox() {
        var g = ClientPhoneState.group(thread);
        return creating || (info && !adding && g != null && g.owner().equals(ClientPhoneState.me));
    }

    @Override
    void draw(GuiGraphics g) {
        s.stone(g);
        int top = s.areaTop() + 4;
        int bottom = s.areaBottom() - 4;
        int lx = s.SX + 6;
        int listW = s.SW >= 400 ? Math.max(110, Math.min(160, s.SW * 28 / 100)) : 92;
        // the group may have gone away; leave its info screen
        if (thread != null && info && ClientPhoneState.group(thread) == null) {
            adding = false;
            info = false;
        }

        if (s.phone) {
            drawPhone(g, lx, top, s.SW - 12, bottom);
            drawHover(g);
            return;
        }

        String add = Tr.t("ui.groups.new");
        s.button(g, add, lx, top, listW, 14, creating, () -> {
            creating = !creating;
            adding = false;
            info = false;
            reporting = null;
            picked.clear();
            memberScroll = 0;
            s.groupBox.setValue("");
        });
        drawList(g, lx, top + 17, listW, bottom);

        int rx = lx + listW + 6;
        int rw = s.SX + s.SW - 6 - rx;
        msgSplitX = rx;
        if (creating) {
            drawCreate(g, rx, top, rw, bottom);
        } else if (thread == null) {
            s.panel(g, rx, top, rw, bottom - top);
            s.centered(g, Tr.t("ui.messages.pick_thread"), rx + rw / 2,
                    (top + bottom) / 2 - 4, 0xFFA8A69C);
        } else if (info) {
            drawInfo(g, ClientPhoneState.group(thread), rx, top, rw, bottom);
        } else {
            drawThread(g, rx, top, rw, bottom);
        }
        drawHover(g);
    }

    /** On the phone the two panes become one: a list, or a conversation with its back row. */
    private void drawPhone(GuiGraphics g, int x, int top, int w, int bottom) {
        if (creating) {
            msgSplitX = s.SX;
            drawCreate(g, x, s.backRow(g, x, top, w, Tr.t("ui.groups.new"), this::back), w, bottom);
        } else if (thread != null && info) {
            msgSplitX = s.SX;
            drawInfo(g, ClientPhoneState.group(thread), x, s.backRow(g, x, top, w, null, this::back), w, bottom);
        } else if (thread != null) {
            msgSplitX = s.SX;
            drawThread(g, x, s.backRow(g, x, top, w, null, this::back), w, bottom);
        } else {
            msgSplitX = Integer.MAX_VALUE;
            s.button(g, Tr.t("ui.groups.new"), x, top, w, 14, false, () -> {
                creating = true;
                adding = false;
                info = false;
                reporting = null;
                picked.clear();
                memberScroll = 0;
                s.groupBox.setValue("");
            });
            drawList(g, x, top + 17, w, bottom);
        }
    }

    private void drawList(GuiGraphics g, int lx, int top, int listW, int bottom) {
        var invites = ClientPhoneState.invites;
        var talks = ClientPhoneState.talks();
        int n = invites.size() + talks.size();
        if (n == 0) s.small(g, Tr.t("ui.messages.no_contact"), lx + 2, top + 4, 0xFFA8A69C);
        final int rowH = 23;
        final int step = 25;
        int maxRows = Math.max(1, (bottom - top + 2) / step);
        int first = s.clampScroll(n, maxRows);
        for (int i = first; i < Math.min(n, first + maxRows); i++) {
            int ry = top + (i - first) * step;
            if (i < invites.size()) drawInvite(g, invites.get(i), lx, ry, listW, rowH);
            else drawTalk(g, talks.get(i - invites.size()), lx, ry, listW, rowH);
        }
    }

    private void drawTalk(GuiGraphics g, ClientPhoneState.Talk t, int lx, int ry, int listW, int rowH) {
        boolean sel = t.id().equals(thread) && !creating;
        if (sel) s.brassBar(g, lx, ry, listW, rowH);
        else s.bar(g, lx, ry, listW, rowH);
        if (!sel && s.inside(lx, ry, listW, rowH))
            g.fill(lx + 2, ry + 2, lx + listW - 2, ry + rowH - 2, 0x30FFFFFF);

        if (t.group() != null) s.face(g, t.id(), true, lx + 4, ry + 3, 16);
        else s.face(g, t.contact(), lx + 4, ry + 3, 16);
        int unread = ClientPhoneState.unread(t.id());
        s.text(g, s.fit(t.name(), listW - 30 - (unread > 0 ? 11 : 0)), lx + 25, ry + 4,
                sel ? 0xFFE3B357 : 0xFFE6E2D6);
        String preview = t.group() != null && t.group().inCall() > 0
                ? Tr.t("ui.groups.in_call", t.group().inCall())
                : ClientPhoneState.isBlocked(t.id()) ? Tr.t("ui.messages.blocked")
                : ClientPhoneState.conv(t.id()).map(Packets.Conv::last).map(MessagesApp::shown).orElse(
                        t.group() != null ? Tr.t("ui.groups.members", t.group().size()) : t.contact().number());
        boolean call = t.group() != null && t.group().inCall() > 0;
        s.small(g, s.ellipsize(preview, listW - 30), lx + 25, ry + 14,
                call ? 0xFF8FD47A : sel ? 0xFFC8A060 : 0xFFA8A69C);
        if (unread > 0) s.badge(g, lx + listW - 12, ry + 3, unread);
        s.hit(lx, ry, listW, rowH, () -> {
            adding = false;
            info = false;
            creating = false;
            reporting = null;
            picked.clear();
            open(t.id());
        });
    }

    /** Open a thread and ask for its history, marking it read. */
    void open(UUID id) {
        thread = id;
        pendingPhoto = "";
        threadScroll = 0;
        Net.send(new Packets.OpenThread(id));
    }

    private void drawInvite(GuiGraphics g, Packets.GroupInvite inv, int lx, int ry, int listW, int rowH) {
        s.brassBar(g, lx, ry, listW, rowH);
        s.text(g, s.fit(Tr.msg(inv.name()), listW - 46), lx + 6, ry + 4, 0xFFE3B357);
        s.small(g, s.ellipsize(Tr.t("ui.groups.invited_by", inv.by()), listW - 46), lx + 6, ry + 14, 0xFFC8A060);
        s.button(g, "✔", lx + listW - 38, ry + 3, 17, 17, true,
                () -> Net.send(new Packets.GroupAnswer(inv.id(), true)));
        s.button(g, "×", lx + listW - 19, ry + 3, 17, 17, false,
                () -> Net.send(new Packets.GroupAnswer(inv.id(), false)));
        if (s.inside(lx, ry, listW - 40, rowH)) {
            String tip = Tr.t("ui.groups.invite_hint");
            hover = new Object[]{tip, lx + listW + 10, ry + 7};
        }
    }

    private void drawThread(GuiGraphics g, int rx, int top, int rw, int bottom) {
        s.brassBar(g, rx, top, rw, 16);
        Packets.GroupInfo group = ClientPhoneState.group(thread);
        Packets.Contact who = ClientPhoneState.contact(thread).orElse(null);
        String num = who == null ? "" : who.number();
        s.face(g, thread, group != null || (who != null && who.saved()), rx + 4, top + 2, 12);
        final UUID other = thread;
        boolean blocked = ClientPhoneState.isBlocked(other);
        List<Packets.Msg> msgs = ClientPhoneState.threads.getOrDefault(thread, List.of());

        int bxr = rx + rw - 1;
        if (group != null) {
            bxr = headerButton(g, Tr.t("ui.groups.info"), bxr, top, false,
                    () -> {
                        info = true;
                        adding = false;
                        memberScroll = 0;
                        // prime the box with the name as shown
                        s.groupBox.setValue(ClientPhoneState.groupName(group));
                    });
            if (ClientPhoneState.voice) {
                // already in this group's call: the button leads back to it
                boolean mine = ClientPhoneState.call.state() == Packets.CALL_ACTIVE && ClientPhoneState.call.group().equals(group.name());
                String call = mine ? Tr.t("ui.groups.my_call")
                        : group.inCall() > 0 ? Tr.t("ui.groups.join_call", group.inCall())
                        : Tr.t("ui.groups.call");
                bxr = headerButton(g, call, bxr, top, true, () -> {
                    if (mine) s.app = TabletScreen.App.CALLS;
                    else callGroup(other);
                });
            }
            String members = Tr.t("ui.groups.members", group.size());
            int room = bxr - 4 - (rx + 20);
            String name = ClientPhoneState.groupName(group);
            boolean both = font.width(name) + s.smallWidth(members) + 8 <= room;
            s.text(g, s.fit(name, both ? room - s.smallWidth(members) - 8 : room), rx + 20, top + 4,
                    0xFFE3B357);
            if (both) s.small(g, members, bxr - 4 - s.smallWidth(members), top + 5, 0xFFC8A060);
        } else {
            if (blocked) {
                bxr = headerButton(g, Tr.t("ui.messages.unblock"), bxr, top, false,
                        () -> Net.send(new Packets.Block(other, false)));
            } else {
                boolean sure = s.asked(List.of("block", other));
                bxr = headerButton(g, sure ? Tr.t("ui.messages.block_confirm") : Tr.t("ui.messages.block"),
                        bxr, top, false, () -> {
                            if (s.ask(List.of("block", other))) Net.send(new Packets.Block(other, true));
                        });
            }
            if (msgs.stream().anyMatch(m -> m.from().equals(other)))
                bxr = headerButton(g, Tr.t("ui.messages.report"), bxr, top, false,
                        () -> reporting = other.equals(reporting) ? null : other);
            if (who != null && !who.saved() && !blocked)
                bxr = headerButton(g, Tr.t("ui.messages.add"), bxr, top, true,
                        () -> Net.send(new Packets.AddContact(num)));
            int room = bxr - 4 - (rx + 20);
            if (who != null && !who.saved()) {
                s.text(g, s.fit(Tr.t("ui.messages.unknown_number", num), room),
                        rx + 20, top + 4, 0xFFE3B357);
            } else {
                String name = ClientPhoneState.displayName(thread);
                boolean withNum = font.width(name) + font.width(num) + 8 <= room;
                s.text(g, s.fit(name, withNum ? room - font.width(num) - 8 : room),
                        rx + 20, top + 4, 0xFFE3B357);
                if (withNum) s.text(g, num, bxr - 4 - font.width(num), top + 4, 0xFFC8A060);
            }
        }

        int iy = bottom - 16;
        int areaTop = top + 19;
        int areaBottom = iy - 3 - (pendingPhoto.isEmpty() ? 0 : 19);
        s.panel(g, rx, areaTop, rw, areaBottom - areaTop);
        drawMessages(g, msgs, group, rx, areaTop + 3, rw, areaBottom - 3);

        if (!pendingPhoto.isEmpty()) {
            int py = iy - 19;
            s.panel(g, rx, py, rw, 16);
            g.fill(rx + 3, py + 2, rx + 29, py + 15, 0xFFE3B357);
            s.drawPhoto(g, PhotoCache.get(pendingPhoto), rx + 4, py + 3, 24, 11);
            String rm = Tr.t("ui.messages.remove");
            int rmW = font.width(rm) + 12;
            boolean away = who != null && !who.online() && who.saved();
            String label = group != null ? Tr.t("ui.messages.photo_attached_group")
                    : away ? Tr.t("ui.messages.photo_attached_offline", who.name())
                    : Tr.t("ui.messages.photo_attached");
            s.small(g, s.ellipsize(label, rw - 42 - rmW), rx + 34, py + 5, away ? 0xFFFF7A66 : 0xFFE3B357);
            s.button(g, rm, rx + rw - rmW - 1, py + 1, rmW, 14, false, () -> pendingPhoto = "");
        }

        if (blocked) {
            s.panel(g, rx, iy, rw, 16);
            s.text(g, s.fit(Tr.t("ui.messages.blocked_hint"), rw - 12), rx + 6, iy + 4, 0xFFA8A69C);
        } else if (reporting != null) {
            drawReportRow(g, reporting, rx, iy, rw);
        } else {
            String photoL = Tr.t("ui.messages.photo"), sendL = Tr.t("ui.messages.send");
            int photoW = font.width(photoL) + 14, sendW = font.width(sendL) + 14;
            int inW = rw - photoW - sendW - 4;
            s.field(g, s.messageBox, rx, iy, inW);
            s.button(g, photoL, rx + inW + 2, iy, photoW, 16, false, () -> {
                s.gallery.pickingForMessage = true;
                s.app = TabletScreen.App.GALLERY;
            });
            s.button(g, sendL, rx + rw - sendW, iy, sendW, 16, true, this::sendMessage);
        }
    }

    private void drawHover(GuiGraphics g) {
        if (hover == null) return;
        String tip = (String) hover[0];
        int x = (Integer) hover[1], y = (Integer) hover[2];
        g.fill(x - 4, y - 3, x + s.smallWidth(tip) + 4, y + 9, 0xF015171B);
        s.small(g, tip, x, y, 0xFFE3B357);
        hover = null;
    }

    private void drawMessages(GuiGraphics g, List<Packets.Msg> msgs, Packets.GroupInfo group, int rx, int inTop,
                              int rw, int inBottom) {
        int maxText = Math.max(100, Math.min(260, rw - 70));
        s.scissor(g, rx, inTop, rx + rw, inBottom);
        int y = inBottom;
        threadScroll = Math.max(0, Math.min(threadScroll, msgs.size() - 1));
        for (int i = msgs.size() - 1 - threadScroll; i >= 0 && y > inTop; i--) {
            Packets.Msg m = msgs.get(i);
            if (GroupStore.isEvent(m)) {
                y -= 13;
                String name = m.from().equals(ClientPhoneState.me)
                        ? ClientPhoneState.name
                        : ClientPhoneState.memberName(group, m.from());
                String e = Tr.t("ui.groups.event." + m.text().substring(1), name);
                s.small(g, e, rx + rw / 2 - s.smallWidth(e) / 2, y + 3, 0xFFA8A69C);
                continue;
            }
            boolean mine = m.from().equals(ClientPhoneState.me);
            // A name over every bubble is noise; over the first of a burst it is the point.
            boolean named = group != null && !mine && (i == 0 || !msgs.get(i - 1).from().equals(m.from())
                    || GroupStore.isEvent(msgs.get(i - 1)));
            int indent = group != null && !mine ? 16 : 0;
            int head = named ? 9 : 0;
            List<FormattedCharSequence> lines = m.text().isEmpty() ? List.of()
                    : font.split(FormattedText.of(shown(m.text())), maxText - indent);
            PhotoCache.Entry photo = m.photo().isEmpty() ? null : PhotoCache.get(m.photo());
            int ph = m.photo().isEmpty() ? 0 : 48;
            int bw = Math.max(ph > 0 ? 84 : 0, lines.stream().mapToInt(font::width).max().orElse(0)) + 10;
            int bh = lines.size() * 9 + ph + 7 + (ph > 0 && !lines.isEmpty() ? 3 : 0);
            if (y - bh - head - 6 < inTop && y < inBottom) break;
            y -= bh + 6;
            int bx = mine ? rx + rw - 5 - bw : rx + 5 + indent;
            if (mine) s.brassBar(g, bx, y, bw, bh);
            else s.bar(g, bx, y, bw, bh);
            if (named) {
                Packets.GroupMember gm = ClientPhoneState.member(group, m.from());
                s.face(g, m.from(), gm != null && gm.known(), rx + 5, y, 12);
                s.small(g, ClientPhoneState.memberName(group, m.from()), bx, y - 8, colour(m.from()));
            }
            int cy = y + 4;
            if (ph > 0) {
                drawBubblePhoto(g, m, photo, bx, cy, mine);
                cy += ph + (lines.isEmpty() ? 0 : 3);
            }
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, bx + 5, cy, mine ? 0xFFE3B357 : 0xFFE6E2D6, false);
                cy += 9;
            }
            String t = new SimpleDateFormat("HH:mm").format(new Date(m.time()));
            s.small(g, t, mine ? bx - s.smallWidth(t) - 4 : bx + bw + 4, y + bh - 7, 0xFFB8B8B8);
            y -= head;
        }
        g.disableScissor();
        if (msgs.isEmpty())
            s.centered(g, Tr.t("ui.messages.empty"), rx + rw / 2, (inTop + inBottom) / 2 - 4, 0xFFA8A69C);
    }

    private void drawBubblePhoto(GuiGraphics g, Packets.Msg m, PhotoCache.Entry photo, int bx, int cy, boolean mine) {
        g.fill(bx + 4, cy - 1, bx + 90, cy + 49, mine ? 0xFFE3B357 : 0xFFE6E2D6);
        s.drawPhoto(g, photo, bx + 5, cy, 84, 48);
        String id = m.photo();
        if (photo == null && !ClientPhoneState.demo) {
            g.fill(bx + 5, cy, bx + 89, cy + 48, 0xFF101114);
            List<String> lines = s.smallLines(PhotoTransfers.status(id), 80);
            int ly = cy + 24 - lines.size() * 4;
            for (String l : lines) {
                s.small(g, l, bx + 47 - s.smallWidth(l) / 2, ly, 0xFFA8A69C);
                ly += 8;
            }
        }
        s.hit(bx + 5, cy, 84, 48, () -> {
            s.app = TabletScreen.App.GALLERY;
            s.gallery.viewPhoto = id;
        });
    }

    private static int colour(UUID id) {
        int[] palette = {
                0xFF8FD47A, 0xFF7FB8F0, 0xFFE3B357, 0xFFF08A8A,
                0xFFC79BF0, 0xFF6FD0C0, 0xFFF0A86A, 0xFFE58AC8
        };
        long m = (id.getMostSignificantBits() ^ id.getLeastSignificantBits()) * 0x9E3779B97F4A7C15L;
        return palette[(int) (m >>> 61)];
    }

    private void callGroup(UUID group) {
        if (TabletScreen.refuseLocked(TabletScreen.App.CALLS)) return;
        Net.send(new Packets.GroupCallStart(group));
        s.app = TabletScreen.App.CALLS;
    }

    private void drawCreate(GuiGraphics g, int rx, int top, int rw, int bottom) {
        s.brassBar(g, rx, top, rw, 16);
        s.text(g, Tr.t("ui.groups.new_title"), rx + 6, top + 4, 0xFFE3B357);
        s.panel(g, rx, top + 19, rw, bottom - top - 19);
        s.field(g, s.groupBox, rx + 6, top + 24, rw - 12);
        s.small(g, Tr.t("ui.groups.pick_hint"), rx + 6, top + 45, 0xFFA8A69C);

        drawPicker(g, null, rx + 6, top + 56, rw - 12, bottom - 22);

        String label = Tr.t("ui.groups.create", picked.size());
        int w = font.width(label) + 16;
        if (!picked.isEmpty()) s.button(g, label, rx + rw - 6 - w, bottom - 19, w, 16, true, this::create);
        // the consent text wraps beside the create button
        List<String> consent = s.smallLines(Tr.t("ui.groups.consent"), rw - 20 - w);
        int ty = Math.min(bottom - 18, bottom - 3 - consent.size() * 8);
        for (String l : consent) {
            s.small(g, l, rx + 6, ty, 0xFFA8A69C);
            ty += 8;
        }
    }

    private void create() {
        if (picked.isEmpty()) return;
        Net.send(new Packets.GroupCreate(s.groupBox.getValue(), List.copyOf(picked)));
        creating = false;
        picked.clear();
        s.setFocused(null);
    }

    /** Renames the open group to the text in the group box. */
    private void rename() {
        if (thread != null) Net.send(new Packets.GroupRename(thread, s.groupBox.getValue()));
        s.setFocused(null);
    }

    /**
     * A scrollable contact picker; contacts already in the group are not listed,
     * unless they have left it.
     */
    private void drawPicker(GuiGraphics g, Packets.GroupInfo group, int x, int y, int w, int bottom) {
        List<Packets.Contact> list = ClientPhoneState.contacts.stream()
                .filter(c -> {
                    Packets.GroupMember m = ClientPhoneState.member(group, c.uuid());
                    return m == null || m.state() == 2;
                })
                .toList();
        picked.removeIf(u -> list.stream().noneMatch(c -> c.uuid().equals(u)));
        if (list.isEmpty()) {
            s.small(g, Tr.t(group == null ? "ui.groups.no_contacts" : "ui.groups.all_in"), x, y + 4, 0xFFA8A69C);
            return;
        }
        final int step = 20;
        int rows = Math.max(1, (bottom - y) / step);
        memberScroll = Math.max(0, Math.min(memberScroll, list.size() - rows));
        for (Packets.Contact c : list.subList(memberScroll, Math.min(list.size(), memberScroll + rows))) {
            boolean on = picked.contains(c.uuid());
            s.headSlot(g, c, x, y);
            s.bar(g, x + 20, y, w - 40, 18);
            s.dot(g, x + 25, y + 7, c.online());
            s.text(g, s.fit(c.name(), w - 70 - font.width(c.number())), x + 31, y + 5, 0xFFE6E2D6);
            s.text(g, c.number(), x + w - 26 - font.width(c.number()), y + 5, 0xFFE3B357);
            s.slotFrame(g, x + w - 18, y, 18, 18);
            if (on) g.fill(x + w - 14, y + 4, x + w - 4, y + 14, 0xFF74C25A);
            if (s.inside(x, y, w, 18)) g.renderOutline(x + w - 18, y, 18, 18, 0xFFE3B357);
            s.hit(x, y, w, 18, () -> {
                if (!picked.remove(c.uuid())) picked.add(c.uuid());
            });
            y += step;
        }
    }

    private void drawInfo(GuiGraphics g, Packets.GroupInfo group, int rx, int top, int rw, int bottom) {
        s.brassBar(g, rx, top, rw, 16);
        int bxr = headerButton(g, Tr.t("ui.groups.back"), rx + rw - 1, top, false,
                () -> {
                    if (adding) adding = false;
                    else info = false;
                    picked.clear();
                    reporting = null;
                });
        s.face(g, group.id(), true, rx + 4, top + 2, 12);
        s.text(g, s.fit(ClientPhoneState.groupName(group), bxr - rx - 26), rx + 20, top + 4, 0xFFE3B357);
        s.panel(g, rx, top + 19, rw, bottom - top - 19);

        int x = rx + 6, w = rw - 12;
        int y = top + 24;
        if (adding) {
            s.small(g, Tr.t("ui.groups.add_hint"), x, y + 2, 0xFFA8A69C);
            drawPicker(g, group, x, y + 12, w, bottom - 22);
            String label = Tr.t("ui.groups.invite", picked.size());
            int bw = font.width(label) + 16;
            if (!picked.isEmpty())
                s.button(g, label, x + w - bw, bottom - 19, bw, 16, true, () -> {
                    Net.send(new Packets.GroupAdd(group.id(), List.copyOf(picked)));
                    picked.clear();
                    adding = false;
                });
            return;
        }

        boolean owner = group.owner().equals(ClientPhoneState.me);
        if (owner) {
            String ok = Tr.t("ui.groups.rename");
            int ow = font.width(ok) + 14;
            s.field(g, s.groupBox, x, y, w - ow - 4);
            s.button(g, ok, x + w - ow, y, ow, 16, false, this::rename);
            y += 20;
        }

        List<Packets.GroupMember> list = group.members().stream().filter(m -> m.state() != 2).toList();
        final int step = 20;
        int rows = Math.max(1, (bottom - 24 - y) / step);
        memberScroll = Math.max(0, Math.min(memberScroll, list.size() - rows));
        for (Packets.GroupMember m : list.subList(memberScroll, Math.min(list.size(), memberScroll + rows))) {
            drawMember(g, group, m, owner, x, y, w);
            y += step;
        }

        // The report bar replaces the button row.
        if (reporting != null) {
            drawReportRow(g, reporting, x, bottom - 20, w);
            return;
        }
        s.button(g, Tr.t("ui.groups.add"), x, bottom - 19,
                font.width(Tr.t("ui.groups.add")) + 16, 16, true, () -> {
                    adding = true;
                    memberScroll = 0;
                    picked.clear();
                });
        Object key = List.of("leave", group.id());
        String leave = Tr.t(s.asked(key) ? "ui.groups.leave_confirm" : "ui.groups.leave");
        int lw = font.width(leave) + 16;
        s.buttonColored(g, leave, x + w - lw, bottom - 19, lw, 16, 0xFFC8281E, () -> {
            if (!s.ask(key)) return;
            Net.send(new Packets.GroupLeave(group.id()));
            info = false;
            thread = null;
        });
    }

    /** One row per member or pending invitee; owner actions only for the owner. */
    private void drawMember(GuiGraphics g, Packets.GroupInfo group, Packets.GroupMember m, boolean owner, int x, int y, int w) {
        boolean me = m.uuid().equals(ClientPhoneState.me);
        s.slotFrame(g, x, y, 18, 18);
        s.face(g, m.uuid(), m.known(), x + 1, y + 1, 16);

        int right = x + w;
        Object key = List.of("kick", m.uuid());
        if (owner && !me) {
            String l = s.asked(key) ? Tr.t("ui.groups.kick_confirm") : "×";
            int bw = Math.max(18, font.width(l) + 10);
            s.button(g, l, right - bw, y, bw, 18, false, () -> {
                if (s.ask(key)) Net.send(new Packets.GroupKick(group.id(), m.uuid()));
            });
            right -= bw + 2;
        }
        if (!me && m.state() == 0) {
            // any member may report, owner included
            String l = Tr.t("ui.messages.report");
            int bw = font.width(l) + 10;
            s.button(g, l, right - bw, y, bw, 18, false, () -> reporting = m.uuid().equals(reporting) ? null : m.uuid());
            right -= bw + 2;
        }
        if (!me && !m.known() && m.state() == 0) {
            // an active member who is not yet a contact can be added
            String l = Tr.t("ui.messages.add");
            int bw = font.width(l) + 10;
            s.button(g, l, right - bw, y, bw, 18, true, () -> Net.send(new Packets.AddContact(m.number())));
            right -= bw + 2;
        }

        int bx = x + 20;
        int bw = right - bx - 2;
        s.bar(g, bx, y, bw, 18);
        if (m.known()) s.dot(g, bx + 5, y + 7, m.online() || me);
        String tag = m.uuid().equals(group.owner()) ? Tr.t("ui.groups.owner")
                : m.state() == 1 ? Tr.t("ui.groups.invited") : "";
        int tw = tag.isEmpty() ? 0 : s.smallWidth(tag) + 6;
        s.text(g, s.fit(me ? ClientPhoneState.name : m.name(), bw - 18 - tw), bx + 11, y + 5,
                m.state() == 0 ? 0xFFE6E2D6 : 0xFFA8A69C);
        if (tw > 0) s.small(g, tag, bx + bw - tw, y + 6, 0xFFE3B357);
    }

    /** Seeds picks without the net, for the demo. */
    void demoPick(UUID... who) {
        picked.addAll(List.of(who));
    }

    /** Lay a header button right-to-left; return the new left edge. */
    private int headerButton(GuiGraphics g, String label, int right, int top, boolean accent, Runnable action) {
        int w = font.width(label) + 10;
        s.button(g, label, right - w, top + 1, w, 14, accent, action);
        return right - w - 2;
    }

    /** The report bar that takes the compose row's place. */
    private void drawReportRow(GuiGraphics g, UUID other, int x, int y, int w) {
        s.panel(g, x, y, w, 16);
        String cancel = Tr.t("ui.messages.cancel");
        int cw = font.width(cancel) + 10;
        s.button(g, cancel, x + w - cw, y + 1, cw, 14, false, () -> reporting = null);
        int right = x + w - cw - 2;
        var reasons = Moderation.REASONS;
        int total = 0;
        for (int i = 0; i < reasons.size(); i++) total += font.width(Tr.t("report.reason." + i)) + 12;
        int bx = right - total;
        String label = Tr.t("ui.messages.report_to_staff");
        if (bx - font.width(label) - 10 >= x) s.text(g, label, x + 6, y + 4, 0xFFFF7A66);
        // Buttons that do not fit share the room equally.
        UUID group = ClientPhoneState.group(thread) == null ? null : thread;
        boolean squeeze = bx < x + 2;
        int each = (right - x - 2 * reasons.size()) / reasons.size();
        if (squeeze) bx = x + 1;
        for (int i = 0; i < reasons.size(); i++) {
            String reason = reasons.get(i);
            String shown = Tr.t("report.reason." + i);
            int bw = squeeze ? each : font.width(shown) + 10;
            if (squeeze) shown = s.fit(shown, bw - 6);
            s.buttonColored(g, shown, bx, y + 1, bw, 14, 0xFFC8281E, () -> {
                Net.send(group == null
                        ? new Packets.Report(other, reason)
                        : new Packets.GroupReport(group, other, reason));
                reporting = null;
            });
            bx += bw + 2;
        }
    }

    /** Text shown for a message: group event markers and missed calls are translated. */
    static String shown(String text) {
        if (text.startsWith("\u0001")) return Tr.t("ui.groups.preview." + text.substring(1));
        if ("[Appel manqué]".equals(text)) return Tr.t("ui.messages.missed_call");
        return text;
    }

    private void sendMessage() {
        if (thread == null) return;
        String text = s.messageBox.getValue().strip();
        String photo = pendingPhoto;
        if (text.isEmpty() && photo.isEmpty()) return;
        // Key repeat should not double-send by accident.
        long now = System.currentTimeMillis();
        if (now - lastSendAt < 450) return;
        lastSendAt = now;
        UUID to = thread;   // the photo sends in callbacks; the conversation must not move
        if (photo.isEmpty()) {
            Net.send(new Packets.SendMessage(to, "", text, ""));
        } else {
            PhotoTransfers.prepare(photo,
                    content -> Net.send(new Packets.SendMessage(to, "", text, content)));
        }
        s.messageBox.setValue("");
        pendingPhoto = "";
    }
}
