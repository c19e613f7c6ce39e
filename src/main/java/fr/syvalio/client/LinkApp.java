/*
 * The tablet's key-binding and live-typing app. Every frame, draw lays out a key pad, a tape of
 * recent writes and a form for the selected key. Clicks on caps, slots and buttons change the
 * draft fields, and saveBinding or the clear action sends them as BindKey packets. In write mode
 * the keyboard handlers turn real key presses into paired TypeKey press and release packets,
 * tracked in heldKeys. Leaving write mode, leaving the app or closing the screen sends
 * ReleaseKeys, so no key stays held on the network.
 */
package fr.syvalio.client;

import fr.syvalio.compat.PrivateLinkCompat;
import fr.syvalio.data.Binding;
import fr.syvalio.data.TabletBindings;
import fr.syvalio.item.LinkTabletItem;
import fr.syvalio.item.Tablets;
import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/** The link tablet's writing desk: the tape, the key pad and the binding form. */
final class LinkApp extends TabletApp {
    /** AZERTY layout of the on-screen key pad. */
    private static final String[] ROWS = {"AZERTYUIOP", "QSDFGHJKLM", "WXCVBN"};

    /**
     * The cap the form edits and outlines; in write mode it is also overwritten by each key
     * struck.
     */
    String selectedKey = "E";
    /**
     * Form state, committed only by saveBinding; loadDraft overwrites it from the stored binding,
     * discarding unsaved edits.
     */
    private ItemStack draftFirst = ItemStack.EMPTY, draftSecond = ItemStack.EMPTY;
    private boolean draftToggle;
    /** Which frequency slot is being filled from the inventory drawer, or -1. */
    int pickingSlot = -1;
    /** The private-link mode just sent, shown until the tablet reports it, or -1. */
    private int netModeShown = -1;
    /**
     * System time in ms when netModeShown was set, used for the 1500 ms fallback in
     * drawNetworkMode.
     */
    private long netModeAt;

    /** Write mode: keyboard events go out as taps instead of reaching the widgets. */
    boolean writing;
    /** {@link #writing} was entered through quick-link: {@code Esc} closes the
     *  screen instead of only leaving write mode. */
    boolean quickLink;
    /**
     * Keys sent as pressed and not yet released. A press is sent only when the key is added here,
     * and a release only when it is removed.
     */
    final Set<String> heldKeys = new HashSet<>();

    LinkApp(TabletScreen s) {
        super(s);
    }

    @Override
    void reset() {
        // Only the item drawer is closed; write mode, drafts and the selected key survive.
        pickingSlot = -1;
    }

    @Override
    void onLeave() {
        // ReleaseKeys is sent only in write mode; quickLink is cleared too, so a later manual
        // write session leaves on Esc instead of closing.
        if (writing) {
            quickLink = false;
            writing = false;
            heldKeys.clear();
            Net.send(new Packets.ReleaseKeys());
        }
    }

    @Override
    boolean back() {
        // Back first closes the item drawer; false lets the caller handle back itself.
        if (pickingSlot >= 0) {
            pickingSlot = -1;
            return true;
        }
        return false;
    }

    /** The screen is going away: let go of every key still held on the network. */
    void removed() {
        // A release goes out whenever keys are held or write mode is on, even if nothing is held.
        if (!heldKeys.isEmpty() || writing) Net.send(new Packets.ReleaseKeys());
        heldKeys.clear();
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!writing) return false;
        // 256 is GLFW's Escape key code: in quick-link it closes the whole screen, otherwise it
        // only leaves write mode.
        if (keyCode == 256) {
            if (quickLink) s.onClose();
            else setWriting(false);
            return true;
        }
        String k = keyName(keyCode, scanCode);
        // Keys with no single-character name fall through unconsumed.
        if (k == null) return false;
        selectedKey = k; // light the cap you are striking
        // While jammed the key is consumed and its cap lit but nothing is sent; demo mode ignores
        // the jam.
        if (ClientPhoneState.jammed && !ClientPhoneState.demo) {
            ClientPhoneState.notice(Tr.t("notice.jammed"));
            return true;
        }
        // add returns false for a key already held, so auto-repeat presses send no second TypeKey.
        if (heldKeys.add(k)) {
            Net.send(new Packets.TypeKey(k, true));
            // The demo has no server to answer, so the tape is echoed locally.
            if (ClientPhoneState.demo) ClientPhoneState.pushTape(k + " \u25b8 ON");
        }
        return true;
    }

    @Override
    boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (!writing) return false;
        String k = keyName(keyCode, scanCode);
        // Only keys recorded in heldKeys send a release, so a key whose press was swallowed by a
        // jam releases nothing.
        if (k != null && heldKeys.remove(k)) {
            Net.send(new Packets.TypeKey(k, false));
            return true;
        }
        return false;
    }

    @Override
    boolean charTyped(char c, int modifiers) {
        // Every typed character is swallowed in write mode so it never reaches a focused widget.
        return writing; // a tablet is not a text field
    }

    /** Loads the selected key's binding into the form. */
    void loadDraft() {
        // A key with no binding loads empty slots, hold mode and an empty label.
        Binding b = s.bindings().get(selectedKey);
        draftFirst = b == null ? ItemStack.EMPTY : b.first();
        draftSecond = b == null ? ItemStack.EMPTY : b.second();
        draftToggle = b != null && b.toggle();
        if (s.labelBox != null) s.labelBox.setValue(b == null ? "" : b.label());
    }

    @Override
    void draw(GuiGraphics g) {
        s.stone(g);
        TabletBindings binds = s.bindings();
        int top = s.areaTop() + 4, bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6;
        // Wide states lay out side by side; phone states trade the side panel
        // for a full-width column.
        boolean column = s.phone || s.SW - 12 - 178 - 6 < 120;
        // The keyboard scales with the state: cramped states get the minimum
        // panel, roomy ones grow up to a cap.
        int L = column ? s.SW - 12
                : s.SW >= 400 ? Math.max(178, Math.min(360, (s.SW - 12) * 52 / 100)) : 178;
        // Derived sizes, e.g. with the 178 px minimum: step = 170/10 = 17, kw = 15, kh = 15,
        // rowStep = 18, spaceH = 13, kbH = 4+54+13+4 = 75. The side-by-side layout needs SW of at
        // least 316; at SW = 500 it gives L = 488*52/100 = 253.
        int step = (L - 8) / 10, kw = step - 2;
        int kh = Math.max(15, Math.min(column ? 18 : 26, kw));
        int rowStep = kh + 3, spaceH = Math.max(13, kh - 6);
        int kbH = 4 + 3 * rowStep + spaceH + 4;
        // Only wide layouts are centered vertically.
        int needed = 19 + Math.max(kbH + 5 + 13 + 80 + 4, 130);
        // With kbH = 75, needed = 19 + max(177, 130) = 196, and a taller wide area is shrunk to
        // that height and centered.
        if (!column && bottom - top > needed) {
            top += (bottom - top - needed) / 2;
            bottom = top + needed;
        }
        s.text(g, Tr.t("ui.link.title"), x0, top + 3, 0xFFE3B357);
        // Write mode toggle.
        String wl = writing ? Tr.t("ui.link.writing_on") : Tr.t("ui.link.writing_off");
        // The toggle is as wide as the wider of its two labels, so it does not resize or shift
        // when flipped.
        int tw = Math.max(font.width(Tr.t("ui.link.writing_on")),
                font.width(Tr.t("ui.link.writing_off"))) + 14;
        s.buttonColored(g, wl, s.SX + s.SW - 6 - tw, top, tw, 14,
                writing ? 0xFFC8281E : 0xFF2F333B, () -> setWriting(!writing));
        int y0 = top + 19;
        // Private-link mode — only exists with Private Link installed.
        if (PrivateLinkCompat.isLoaded()) {
            if (column) {
                drawNetworkMode(g, x0, s.SX + s.SW - 6, y0);
                y0 += 18;
            } else {
                drawNetworkMode(g, x0 + font.width(Tr.t("ui.link.title")) + 10,
                        s.SX + s.SW - 6 - tw - 6, top);
            }
        }
        int px, pw, py, ph;
        if (column) { // under the keyboard, full width
            // In a column the form panel has a fixed 128 px height below the keyboard; wide, it
            // runs to the bottom.
            px = x0; pw = L; py = y0 + kbH + 5; ph = 128;
        } else {      // to the right of the keyboard
            px = x0 + L + 6; pw = s.SX + s.SW - 6 - px; py = y0; ph = bottom - py;
        }
        // The item drawer takes the keyboard's place; in a column it stops 5 px above the form
        // panel.
        if (pickingSlot >= 0) {
            drawItemPicker(g, x0, y0, L, column ? py - 5 : bottom);
        } else {
            s.panel(g, x0, y0, L, kbH);
            // The block's width is 6 + 10*step - 2, centered in L; each row is shifted 6 px
            // further right for the stagger, and the last row has only six caps.
            int kx = x0 + (L - (6 + 10 * step - 2)) / 2, ky = y0 + 4;
            for (int r = 0; r < ROWS.length; r++)
                for (int i = 0; i < ROWS[r].length(); i++) {
                    String k = String.valueOf(ROWS[r].charAt(i));
                    drawKeyCap(g, binds, k, kx + r * 6 + i * step, ky + r * rowStep, kw, kh);
                }
            // The space bar is five steps plus 4 px wide, centered under the rows.
            int spaceW = 5 * step + 4;
            drawKeyCap(g, binds, "SPACE", x0 + (L - spaceW) / 2, ky + 3 * rowStep, spaceW, spaceH);
        }
        // The tape: the recent writing history.
        int ty = column ? py + ph + 5 : y0 + kbH + 5;
        // In the wide layout the drawer runs to the bottom, so the tape is hidden while picking;
        // it is also skipped when under 24 px tall.
        if ((column || pickingSlot < 0) && bottom - ty >= 24)
            drawTape(g, x0, ty, L, bottom);
        drawKeyPanel(g, binds, px, py, pw, ph);
    }

    private void drawTape(GuiGraphics g, int x0, int ty, int L, int bottom) {
        s.slotFrame(g, x0, ty, L, bottom - ty);
        g.fill(x0 + 1, ty + 1, x0 + L - 1, bottom - 1, 0xFFF1E8D0);
        s.small(g, Tr.t("ui.link.tape"), x0 + 5, ty + 4, 0xFF6B5A3C);
        int ly = ty + 13;
        // Lines sit 10 px apart from ty + 13, with a 3 px bottom margin; e.g. a 60 px tape fits
        // (44 - 13) / 10 = 3 lines.
        int maxLines = Math.max(0, (bottom - 3 - ly) / 10);
        int i = 0;
        for (String line : ClientPhoneState.tape) {
            // Entries are drawn in the tape's iteration order and cut off after maxLines.
            if (i++ >= maxLines) break;
            s.text(g, s.fit(line, L - 10), x0 + 5, ly, 0xFF2B2620);
            ly += 10;
        }
        // The hint appears only on an empty tape, and its text tells whether write mode is on.
        if (ClientPhoneState.tape.isEmpty())
            s.small(g, s.ellipsize(writing ? Tr.t("ui.link.type_now") : Tr.t("ui.link.type_hint"), L - 10),
                    x0 + 5, ly, 0xFF6B5A3C);
    }

    private void drawKeyPanel(GuiGraphics g, TabletBindings binds, int px, int py, int pw, int ph) {
        s.panel(g, px, py, pw, ph);
        // The free/bound header reflects the stored binding, not the unsaved draft.
        Binding cur = binds.get(selectedKey);
        // Header: which key, its binding state.
        s.text(g, Tr.t("ui.link.key"), px + 6, py + 6, 0xFFE3B357);
        String st = cur == null ? Tr.t("ui.link.free") : Tr.t("ui.link.bound");
        s.text(g, st, px + pw - 6 - font.width(st), py + 6,
                cur == null ? 0xFFA8A69C : 0xFFA8E08A);
        // Key cap at 2× + label.
        String kl = selectedKey.equals("SPACE") ? Tr.t("ui.link.space_short") : selectedKey;
        // The cap is wide enough for the label at double scale plus 4 px per side, never narrower
        // than 22 px.
        int kbw = Math.max(22, font.width(kl) * 2 + 8);
        int ky2 = py + 19;
        s.slotFrame(g, px + 6, ky2, kbw, 22);
        g.pose().pushPose();
        // Translate then scale, so drawing at (0, 0) lands centered in the frame; popPose keeps
        // the scale off later drawing.
        g.pose().translate(px + 6 + (kbw - font.width(kl) * 2) / 2 + 1, ky2 + 4, 0);
        g.pose().scale(2, 2, 1);
        g.drawString(font, kl, 0, 0, 0xFFFFFFFF, true);
        g.pose().popPose();
        int lbx = px + 6 + kbw + 4;
        // The label box fills the rest of the row to the panel's right padding.
        s.field(g, s.labelBox, lbx, ky2 + 3, px + pw - 6 - lbx);
        // Frequency + mode.
        int fy = py + 48;
        s.text(g, Tr.t("ui.link.frequency"), px + 6, fy + 5, 0xFFE0E0E0);
        // The two frequency slots are right-aligned, 22 px apart.
        int s1 = px + pw - 6 - 40, s2 = px + pw - 6 - 18;
        s.slot(g, s1, fy, draftFirst);
        s.slot(g, s2, fy, draftSecond);
        if (pickingSlot == 0) g.renderOutline(s1 - 1, fy - 1, 20, 20, 0xFFE3B357);
        if (pickingSlot == 1) g.renderOutline(s2 - 1, fy - 1, 20, 20, 0xFFE3B357);
        if (s.inside(s1, fy, 18, 18)) g.fill(s1 + 1, fy + 1, s1 + 17, fy + 17, 0x40FFFFFF);
        if (s.inside(s2, fy, 18, 18)) g.fill(s2 + 1, fy + 1, s2 + 17, fy + 17, 0x40FFFFFF);
        // Clicking a slot opens the item drawer for that slot index.
        s.hit(s1, fy, 18, 18, () -> { pickingSlot = 0; });
        s.hit(s2, fy, 18, 18, () -> { pickingSlot = 1; });
        int my = fy + 24;
        int mx = px + 6 + font.width(Tr.t("ui.link.mode")) + 6;
        // The two mode buttons split the remaining width, leaving a 2 px gap.
        int mbw = (px + pw - 6 - mx - 2) / 2;
        s.text(g, Tr.t("ui.link.mode"), px + 6, my + 4, 0xFFE0E0E0);
        // The two buttons swap the same pair of values so that exactly one shows as the current
        // draft mode.
        s.createButton(g, Tr.t("ui.link.hold"), mx, my, mbw, 16, draftToggle ? 0 : 72, () -> draftToggle = false);
        s.createButton(g, Tr.t("ui.link.toggle"), mx + mbw + 2, my, mbw, 16, draftToggle ? 72 : 0, () -> draftToggle = true);
        // Actions.
        int ay = my + 24, hb = (pw - 12 - 4) / 2;
        s.button(g, Tr.t("ui.link.bind"), px + 6, ay, hb, 16, true, this::saveBinding);
        // Clear sends a null binding; the draft items and label are emptied, but the hold/toggle
        // choice is kept.
        s.button(g, Tr.t("ui.link.clear"), px + pw - 6 - hb, ay, hb, 16, false, () -> {
            Net.send(new Packets.BindKey(selectedKey, null));
            // In demo mode the local bindings are updated too, since no server will answer.
            if (ClientPhoneState.demo) ClientPhoneState.demoBindings = ClientPhoneState.demoBindings.with(selectedKey, null);
            draftFirst = draftSecond = ItemStack.EMPTY;
            s.labelBox.setValue("");
        });
        // n counts bound keys and chooses between the singular and plural text.
        int n = binds.keys().size();
        s.small(g, Tr.t(n > 1 ? "ui.link.bound_count.many" : "ui.link.bound_count.one", n),
                px + 6, py + ph - 10, 0xFFA8A69C);
    }

    /**
     * Index equals the mode number: 0, 1, 2.
     */
    private static final String[] NET_LABELS = {
            "ui.link.net.normal", "ui.link.net.private", "ui.link.net.team"};

    /**
     * Private-link mode row. The last requested mode is shown until the tablet
     * reports it, with a 1.5 s fallback so a lost packet can't freeze the buttons.
     */
    private void drawNetworkMode(GuiGraphics g, int left, int right, int top) {
        // With no player an empty stack is passed to the compat queries.
        ItemStack t = minecraft.player == null ? ItemStack.EMPTY
                : Tablets.findTablet(minecraft.player);
        int mode = netModeShown >= 0 ? netModeShown : PrivateLinkCompat.mode(t);
        // The pending mode is cleared when the tablet reports it or after 1500 ms, but this frame
        // still draws with it.
        if (netModeShown >= 0 && (PrivateLinkCompat.mode(t) == netModeShown
                || System.currentTimeMillis() - netModeAt > 1500))
            netModeShown = -1;
        int bw = 0;
        // All three buttons share the widest label's width plus 10 px.
        for (String l : NET_LABELS) bw = Math.max(bw, font.width(Tr.t(l)) + 10);
        int x = right - 3 * bw - 4;
        // The owner name is looked up only for modes other than 0.
        String owner = mode == 0 ? "" : PrivateLinkCompat.ownerName(t);
        String label = owner.isEmpty() ? Tr.t("ui.link.network")
                : Tr.t("ui.link.network_of", owner);
        // The network caption is drawn only if it fits left of the buttons.
        if (x - 6 - s.smallWidth(label) >= left)
            s.small(g, label, x - 6 - s.smallWidth(label), top + 4, 0xFFA8A69C);
        for (int m = 0; m < 3; m++) {
            int mm = m;
            s.createButton(g, Tr.t(NET_LABELS[m]), x + m * (bw + 2), top, bw, 14,
                    m == mode ? 72 : 0, () -> {
                        // Clicking the current mode does nothing, and demo mode never sends.
                        if (mm == mode || ClientPhoneState.demo) return;
                        if (Tablets.inHand(minecraft.player).isEmpty()) {
                            ClientPhoneState.notice(Tr.t("ui.link.hold_tablet"));
                            return;
                        }
                        // The pending mode is recorded only when sendMode reports the request went
                        // out.
                        if (PrivateLinkCompat.sendMode(mm)) {
                            netModeShown = mm;
                            netModeAt = System.currentTimeMillis();
                        }
                    });
        }
    }

    private void drawKeyCap(GuiGraphics g, TabletBindings binds, String k, int x, int y, int w, int h) {
        boolean bound = binds.get(k) != null;
        // A cap lights if TabletScreen.LIT lists it or this client holds it.
        boolean lit = TabletScreen.LIT.contains(k) || heldKeys.contains(k);
        boolean sel = k.equals(selectedKey);
        boolean hover = s.inside(x, y, w, h);
        // Lit keys (held or transiting) are drawn red.
        if (lit) s.bevel(g, x, y, w, h, hover ? TabletScreen.lighten(0xFFC8281E) : 0xFFC8281E);
        else s.bevel(g, x, y, w, h, hover ? TabletScreen.lighten(0xFF4A4F58) : 0xFF4A4F58);
        if (sel) g.renderOutline(x - 1, y - 1, w + 2, h + 2, 0xFFFFEB8C);
        String label = k.equals("SPACE") ? Tr.t("ui.link.space") : k;
        // The label is centered, nudged 1 px down on caps taller than 14 px.
        g.drawString(font, label, x + (w - font.width(label)) / 2 + 1, y + (h - 8) / 2 + (h > 14 ? 1 : 0),
                0xFFFFFFFF, true); // with shadow
        // Bound keys get a thin stripe along the bottom, paler on a lit cap so it stays visible.
        if (bound) g.fill(x + 3, y + h - 3, x + w - 3, y + h - 2, lit ? 0xFFFFD0C8 : 0xFFE8402E);
        // Selecting a cap closes the drawer and reloads the draft, dropping unsaved edits.
        s.hit(x, y, w, h, () -> { selectedKey = k; pickingSlot = -1; loadDraft(); });
    }

    /** Inventory drawer: picks a frequency item from the player's inventory. */
    private void drawItemPicker(GuiGraphics g, int x0, int y0, int L, int bottom) {
        s.panel(g, x0, y0, L, bottom - y0);
        s.text(g, s.fit(Tr.t("ui.link.pick_item", pickingSlot + 1), L - 12), x0 + 6, y0 + 6, 0xFFE3B357);
        List<ItemStack> choices = new ArrayList<>();
        // The first choice is always an empty stack, which clears the slot it is picked for.
        choices.add(ItemStack.EMPTY);
        if (minecraft.player != null) {
            Inventory inv = minecraft.player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                // Empty stacks, link tablets and repeats of the same item and components are
                // skipped; each choice is a one-item copy.
                if (!stack.isEmpty() && !(stack.getItem() instanceof LinkTabletItem)
                        && choices.stream().noneMatch(c -> ItemStack.isSameItemSameComponents(c, stack)))
                    choices.add(stack.copyWithCount(1));
            }
        } else { // no player: sample Create items
            // Without a player, fixed Create items stand in, with stone for any not registered.
            for (String id : List.of("brass_ingot", "electron_tube", "andesite_alloy",
                    "precision_mechanism", "cogwheel", "zinc_ingot"))
                choices.add(item("create", id, Items.STONE));
        }
        // Cells are 19 px (18 px slot plus a gap), e.g. L = 178 gives 8 columns.
        int cols = Math.max(1, (L - 10) / 19);
        int gx = x0 + (L - cols * 19 + 1) / 2, gy = y0 + 19;
        // The grid stops above the cancel button; choices beyond cols*maxRows are not shown.
        int maxRows = Math.max(1, (bottom - 22 - gy) / 19);
        for (int i = 0; i < choices.size() && i < cols * maxRows; i++) {
            int tx = gx + (i % cols) * 19, ty = gy + (i / cols) * 19;
            ItemStack stack = choices.get(i);
            s.slot(g, tx, ty, stack);
            if (stack.isEmpty()) // label the empty choice
                s.small(g, Tr.t("ui.link.empty"), tx + 9 - s.smallWidth(Tr.t("ui.link.empty")) / 2, ty + 7, 0xFF2B2D2A);
            if (s.inside(tx, ty, 18, 18)) g.fill(tx + 1, ty + 1, tx + 17, ty + 17, 0x55FFFFFF);
            s.hit(tx, ty, 18, 18, () -> {
                // Each hit captures its own stack, written into whichever slot opened the drawer.
                if (pickingSlot == 0) draftFirst = stack; else draftSecond = stack;
                pickingSlot = -1;
            });
        }
        s.button(g, Tr.t("ui.link.cancel"), x0 + L - 60, bottom - 19, 54, 14, false, () -> pickingSlot = -1);
    }

    private void saveBinding() {
        // At least one frequency item is required.
        if (draftFirst.isEmpty() && draftSecond.isEmpty()) {
            ClientPhoneState.notice(Tr.t("ui.link.need_item")); // fail here, not through the packet
            return;
        }
        // The label is trimmed and upper-cased before sending.
        Binding b = new Binding(draftFirst, draftSecond, s.labelBox.getValue().strip().toUpperCase(), draftToggle);
        Net.send(new Packets.BindKey(selectedKey, b));
        if (ClientPhoneState.demo) ClientPhoneState.demoBindings = ClientPhoneState.demoBindings.with(selectedKey, b);
        ClientPhoneState.notice(Tr.t("ui.link.key_bound", selectedKey));
    }

    /** Quick-link: opens the pad directly in write mode, if any key is bound. */
    void startQuickLink() {
        // Quick-link refuses to start when no key is bound.
        if (s.bindings().keys().isEmpty()) {
            ClientPhoneState.notice(Tr.t("ui.link.none_bound"));
            return;
        }
        quickLink = true;
        setWriting(true);
    }

    /** Entering write mode releases the form's focus (a focused text box eats
     *  every key); leaving it lifts whatever is still held. */
    void setWriting(boolean on) {
        writing = on;
        if (!on) quickLink = false;
        if (on) {
            s.labelBox.setFocused(false);
            // Dropping screen focus as well keeps a key press from reaching any widget.
            s.setFocused(null);
        } else {
            // Leaving write mode always sends ReleaseKeys, even with nothing held.
            heldKeys.clear();
            Net.send(new Packets.ReleaseKeys());
        }
    }

    private static ItemStack item(String ns, String path, Item fallback) {
        Item it = BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath(ns, path));
        // The item registry returns air for an unknown id, so the fallback item is used instead.
        return new ItemStack(it == Items.AIR ? fallback : it);
    }

    /** SPACE, or the single-character key name if it is a valid binding key. */
    private static String keyName(int keyCode, int scanCode) {
        if (keyCode == GLFW.GLFW_KEY_SPACE) return "SPACE";
        // GLFW gives a name only for printable keys, using the active keyboard layout; only
        // one-character names that TabletBindings accepts after upper-casing become keys.
        String n = GLFW.glfwGetKeyName(keyCode, scanCode);
        if (n == null || n.length() != 1) return null;
        String k = n.toUpperCase();
        return TabletBindings.isValidKey(k) ? k : null;
    }
}
