/*
 * A tablet app that shows the player's vehicles from garage data sent by the server. It has a list
 * pane on the left and a console for the chosen vehicle on the right; on a phone only one of the
 * two is shown at a time, switched by phoneDetail and back(). The data is polled every 20 ticks,
 * with port data also requested while the port tab is active. The static fields keep the last data
 * and the choices across openings. Demo mode swaps in DEMO and DEMO_PORT and sends nothing, and
 * the console buttons send transfer, store or call requests.
 */
package fr.syvalio.client;

import fr.syvalio.network.Packets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

// ===================================================================================
//  GARAGE
//
//  List of the player's vehicles, console of the chosen one: dimensions, state,
//  position, owner, crew. Transfer: choice of a registered destination, with the
//  time it takes shown before sending the request to the server.
//
//  When the port view is available, a second tab lists the vehicles that can be dealt
//  with at the port: calling one to a free place (with a map of the places), or
//  storing one of them.
// ===================================================================================
final class GarageApp extends TabletApp {
    GarageApp(TabletScreen s) {
        super(s);
    }

    /**
     * Read by current() outside demo mode; while it is null, draw shows the loading text and
     * nothing else.
     */
    static Packets.GarageData data;
    /** Port data, as last received from the server. */
    static Packets.GaragePort port;
    /** The port tab is selected. */
    static boolean atPort;

    /**
     * Id of the vehicle chosen in the list; when it is not among the rows, draw falls back to the
     * first row by name without changing this value, so the vehicle is chosen again if it comes
     * back.
     */
    private static UUID selected;
    /**
     * Chosen destination position; when it is null or not among the vehicle's destinations, the
     * first destination is used; it is cleared whenever another vehicle is chosen.
     */
    private static BlockPos dest;
    // Port view: chosen vehicle and place (null = automatic).
    private static UUID portVehicle;
    /**
     * Only used when it matches one of the chosen vehicle's callable places; cleared on a tab
     * switch, on a new vehicle choice and after a call is sent.
     */
    private static BlockPos portPlace;
    /**
     * Index of the first visible row, shared by both tabs; only the lower bound is kept here, and
     * draw clamps the upper bound each frame.
     */
    private int listScroll;
    /**
     * Ticks left before the next refresh; refresh() sets it back to 20.
     */
    private int refreshIn;
    /** Sub-screen of the phone: false = list (left pane), true = details/map (right pane). */
    boolean phoneDetail;

    // Map colours of the places.
    private static final int PLACE_OK = 0xFF2F7D3C;
    private static final int PLACE_OK_HOVER = 0xFF3D9A4C;
    private static final int PLACE_TAKEN = 0xFF8F2D25;
    /**
     * A place in state 3 gets PLACE_UNKNOWN, and any state other than 0, 1 and 3 falls back to
     * PLACE_OTHER.
     */
    private static final int PLACE_OTHER = 0xFF55574F;
    private static final int PLACE_UNKNOWN = 0xFF3A3C38;

    /**
     * Refresh at once so the list doesn't wait the full 20 ticks for its first data.
     */
    @Override
    void onOpen() {
        refresh();
    }

    @Override
    void tick() {
        // Counts down from the 20 set by refresh(), so requests go out every 20 ticks while the
        // app is open; a tab switch also refreshes and restarts the count.
        if (--refreshIn <= 0) {
            refresh();
        }
    }

    private void refresh() {
        refreshIn = 20;
        // In demo mode only the timer is reset, so no packet is ever sent.
        if (ClientPhoneState.demo) {
            return;
        }
        Net.send(new Packets.RequestGarage());
        // Port data is requested only while the port tab is selected.
        if (atPort) {
            Net.send(new Packets.RequestPort());
        }
    }

    private static Packets.GarageData current() {
        if (!ClientPhoneState.demo) {
            return data;
        }
        // In demo mode, when demoTransfers is off, this returns a copy of DEMO with its first flag
        // set to false and the same vehicles.
        return demoTransfers ? DEMO : new Packets.GarageData(false, true, DEMO.vehicles());
    }

    // The left pane takes 36% of the available width (min. 130), right pane is the console
    private int listWidth() {
        // Example: SW = 400 gives 388 * 36 / 100 = 139; SW = 300 gives 103, which is raised to
        // 130.
        return Math.max(130, (s.SW - 12) * 36 / 100);
    }

    /**
     * Only wheel events over the list pane are consumed; anything right of it returns false so it
     * passes on. A positive dir lowers the first row index.
     */
    @Override
    boolean scrolled(double px, int dir) {
        if (px >= s.SX + 6 + (s.phone && !phoneDetail ? s.SW - 12 : listWidth())) {
            return false;
        }
        listScroll = Math.max(0, listScroll - dir);
        return true;
    }

    /**
     * On a phone in the details screen, back returns to the list and consumes the event; otherwise
     * false lets the caller handle it.
     */
    @Override
    boolean back() {
        if (s.phone && phoneDetail) {
            phoneDetail = false;
            return true;
        }
        return false;
    }

    /**
     * The tablet default is side by side: the list runs from x0 with width lw, and the console
     * starts 6 px after it at px with width pw. The port tab hands off to drawPort, and the
     * vehicle list is used otherwise.
     */
    @Override
    void draw(GuiGraphics g) {
        s.stone(g);
        int top = s.areaTop() + 4;
        int bottom = s.areaBottom() - 4;
        int x0 = s.SX + 6;
        int w = s.SW - 12;
        int lw = listWidth();
        int px = x0 + lw + 6;
        int pw = w - lw - 6;
        boolean showList = true;
        boolean showBoard = true;
        Packets.GarageData d = current();
        if (d == null) {
            // No data yet: say so rather than showing an empty list.
            s.small(g, Tr.t("ui.garage.loading"), x0 + 2, top + 4, 0xFFA8A69C);
            return;
        }
        // Phone: one screen at a time, the list first or the selected vehicle's console
        // (a back button takes us back to the list).
        if (s.phone) {
            showList = !phoneDetail;
            showBoard = phoneDetail;
            if (phoneDetail) {
                top = s.backRow(g, x0, top, w, null, () -> phoneDetail = false);
                px = x0;
                pw = w;
            } else {
                lw = w;
            }
        }
        // Tabs between the vehicle list and the port view.
        if (d.ports() && showList) {
            if (s.phone) {
                lw = w;
            }
            // Two tabs with a 3 px gap; e.g. lw = 139 gives 68 for the first tab and 68 for the
            // second.
            int tw = (lw - 3) / 2;
            tab(g, "ui.garage.tab.vehicles", x0, top, tw, false);
            tab(g, "ui.garage.tab.port", x0 + tw + 3, top, lw - tw - 3, true);
        }
        // In the phone details screen no tab row is drawn, so the port list is not moved down by
        // its 19 px.
        if (d.ports() && atPort) {
            drawPort(g, d, x0, showList ? top + 19 : top, lw, px, top, pw, bottom);
            return;
        }
        // Sorted on a copy so the packet's own list is left untouched.
        List<Packets.GarageVehicle> rows = new ArrayList<>(d.vehicles());
        rows.sort(Comparator.comparing(Packets.GarageVehicle::name, String.CASE_INSENSITIVE_ORDER));
        // 17 px is left for the tab row only when the port view exists.
        int listTop = d.ports() ? top + 17 : top;
        s.text(g, Tr.t("ui.garage.mine", rows.size()), x0, listTop + 3, 0xFFE3B357);
        int y = listTop + 16;
        int rowH = 26;
        if (rows.isEmpty()) {
            // Explicit message : the absence of vehicles is what the player must understand
            int ly = y + 4;
            for (String line : wrap(Tr.t("ui.garage.none"), lw - 4)) {
                s.small(g, line, x0 + 2, ly, 0xFFA8A69C);
                ly += 10;
            }
        }
        // When the remembered id is absent, the first row by name is shown as chosen.
        Packets.GarageVehicle picked = rows.stream().filter(v -> v.id().equals(selected)).findFirst()
                .orElse(rows.isEmpty() ? null : rows.get(0));
        if (showList) {
            // Example: 200 px from y to bottom gives (200 + 2) / 28 = 7 rows; at least one row is
            // always shown.
            int visible = Math.max(1, (bottom - y + 2) / (rowH + 2));
            // Example: 10 rows with 7 visible keeps the first index between 0 and 3.
            listScroll = Math.max(0, Math.min(listScroll, Math.max(0, rows.size() - visible)));
            // The rows lose 6 px only when a scroll bar is needed, leaving room for it.
            int listW = rows.size() > visible ? lw - 6 : lw;
            if (rows.size() > visible) {
                s.scrollBar(g, x0 + lw - 4, y, visible * (rowH + 2) - 2, rows.size(), visible, listScroll);
            }
            for (Packets.GarageVehicle v : rows.subList(listScroll, Math.min(rows.size(), listScroll + visible))) {
                boolean sel = v == picked;
                if (sel) {
                    s.brassBar(g, x0, y, listW, rowH);
                } else {
                    s.bar(g, x0, y, listW, rowH);
                }
                s.text(g, s.fit(v.name(), listW - 14), x0 + 7, y + 4, sel ? 0xFFFFEB8C : 0xFFE6E2D6);
                s.small(g, s.ellipsize(state(v), listW - 14), x0 + 7, y + 15, colour(v));
                // Choosing a vehicle clears dest, so its destinations start at the first one; on a
                // phone it also opens the details screen.
                s.hit(x0, y, listW, rowH, () -> {
                    selected = v.id();
                    dest = null;
                    phoneDetail = s.phone;
                });
                y += rowH + 2;
            }
        }
        // Right pane = vehicle console
        if (!showBoard) {
            return;
        }
        // The console panel is drawn even when there is no vehicle to show.
        s.panel(g, px, top, pw, bottom - top);
        if (picked == null) {
            return;
        }
        Packets.GarageVehicle v = picked;
        // Title: name on the left, type · size on the right (always entirely visible)
        g.pose().pushPose();
        // The title is drawn 1.25 times larger, so its width budget is divided by 1.25 because fit
        // measures unscaled text.
        g.pose().translate(px + 6, top + 6, 0);
        g.pose().scale(1.25f, 1.25f, 1f);
        // floorMod keeps the key index in 0..3 even for a negative kind; e.g. -1 gives 3.
        String kind = Tr.t("ui.garage.kind." + Math.floorMod(v.kind(), 4)) + " · " + v.size();
        s.text(g, s.fit(v.name(), (int) ((pw - 24 - s.smallWidth(kind)) / 1.25f)), 0, 0, 0xFFE3B357);
        g.pose().popPose();
        s.small(g, kind, px + pw - 6 - s.smallWidth(kind), top + 9, 0xFFA8A69C);
        // Each call to line returns the y of the next row, 12 px lower.
        int ly = top + 25;
        ly = line(g, px, pw, ly, "state", state(v), colour(v));
        ly = line(g, px, pw, ly, "dimensions", v.x() + " x " + v.y() + " x " + v.z(), 0xFFE6E2D6);
        // The block row is left out when the count is 0.
        if (v.blocks() > 0) {
            ly = line(g, px, pw, ly, "blocks", String.valueOf(v.blocks()), 0xFFE6E2D6);
        }
        ly = line(g, px, pw, ly, "owner", v.owner().isEmpty() ? "—" : v.owner(), 0xFFE6E2D6);
        if (!v.crew().isEmpty()) {
            ly = line(g, px, pw, ly, "crew", String.join(", ", v.crew()), 0xFFE6E2D6);
        }
        // Dimension of origin: shown only if it differs from the one we are in
        if (minecraft.level == null || !v.dimension().equals(minecraft.level.dimension().location())) {
            ly = line(g, px, pw, ly, "dimension", v.dimension().getPath(), 0xFFA8A69C);
        }
        ly += 4;
        g.fill(px + 4, ly, px + pw - 4, ly + 1, 0x40FFFFFF);
        ly += 6;
        if (!v.state().equals("stored")) {
            return; // only a stored vehicle can be transferred
        }
        // Transfers not available here: the console says so instead of offering the action.
        if (!d.transfers()) {
            s.small(g, s.ellipsize(Tr.t("ui.garage.no_transfer"), pw - 12), px + 6, ly, 0xFFA8A69C);
            return;
        }
        // Transfer: choice of the destination
        s.text(g, Tr.t("ui.garage.send_to"), px + 6, ly, 0xFFE3B357);
        ly += 13;
        if (v.dests().isEmpty()) {
            // No destination available: explain it instead of showing an empty choice.
            for (String l : wrap(Tr.t("ui.garage.no_site"), pw - 14)) {
                s.small(g, l, px + 6, ly, 0xFFA8A69C);
                ly += 10;
            }
            return;
        }
        // The destination is matched on dest by position, with the first one as the fallback.
        Packets.GarageDest to = v.dests().stream().filter(gd -> gd.pos().equals(dest)).findFirst()
                .orElse(v.dests().get(0));
        int i = v.dests().indexOf(to);
        int n = v.dests().size();
        if (n > 1) {
            // Cycling wraps around; with n = 2 and i = 0, "<" gives floorMod(-1, 2) = 1 and ">"
            // gives 1. The lambdas capture this frame's i.
            s.button(g, "<", px + 6, ly, 14, 16, false, () -> dest = v.dests().get(Math.floorMod(i - 1, n)).pos());
            s.button(g, ">", px + pw - 20, ly, 14, 16, false, () -> dest = v.dests().get((i + 1) % n).pos());
        }
        s.bar(g, px + 22, ly, pw - 44, 16);
        String name = s.fit(to.name(), pw - 56);
        // The destination name is centred on the middle of the console.
        s.text(g, name, px + pw / 2 - font.width(name) / 2, ly + 4, 0xFFE6E2D6);
        ly += 22;
        // Transfer button, with the time the transfer takes beside it
        String label = Tr.t("ui.garage.transfer");
        int bw = font.width(label) + 16;
        // The request carries the id, the origin dimension and the destination position; in demo
        // mode the button does nothing.
        s.button(g, label, px + pw - 6 - bw, ly, bw, 16, true, () -> {
            if (!ClientPhoneState.demo)
                Net.send(new Packets.GarageTransfer(v.id(), v.dimension(), to.pos()));
        });
        // Zero or negative seconds show the "at once" wording instead of a time.
        s.small(g, s.ellipsize(to.seconds() <= 0 ? Tr.t("ui.garage.at_once") : Tr.t("ui.garage.takes", time(to.seconds())), pw - bw - 18),
                px + 6, ly + 5, 0xFFA8A69C);
    }

    // ---- Garage-port view -------------------------------------------------------------------

    private void tab(GuiGraphics g, String key, int x, int y, int w, boolean isPort) {
        // The active tab gets style 72, and clicking it again does nothing. A switch resets the
        // scroll and the chosen place, then refreshes so port data is requested at once.
        String label = s.fit(Tr.t(key), w - 6);
        s.createButton(g, label, x, y, w, 14, atPort == isPort ? 72 : 0, () -> {
            if (atPort == isPort) {
                return;
            }
            atPort = isPort;
            listScroll = 0;
            portPlace = null;
            refresh();
        });
    }

    /**
     * top positions the list and ptop the console; the two differ by the tab row.
     */
    private void drawPort(GuiGraphics g, Packets.GarageData d, int x0, int top, int lw, int px, int ptop, int pw, int bottom) {
        Packets.GaragePort p = ClientPhoneState.demo ? DEMO_PORT : port;
        // These mirror showList and showBoard in draw: both are true on a tablet, and only one is
        // true on a phone.
        boolean list = !s.phone || !phoneDetail;
        boolean board = !s.phone || phoneDetail;
        if (board) {
            s.panel(g, px, ptop, pw, bottom - ptop);
        }
        if (p == null) {
            s.small(g, Tr.t("ui.garage.loading"), x0 + 2, top + 4, 0xFFA8A69C);
            return;
        }
        // Status 0 shows only the away message, in the console, or in the list pane on the phone
        // list screen. Status 1 and 2 get a closed message in the list pane, and other values show
        // the port normally.
        if (p.status() == 0) {
            paragraph(g, Tr.t("ui.garage.port.away"), board ? px + 6 : x0 + 2, board ? ptop + 8 : top + 4,
                    board ? pw - 14 : lw - 4, 0xFFA8A69C);
            return;
        }
        if (list) {
            s.text(g, s.fit(p.name(), lw), x0, top + 1, 0xFFE3B357);
        }
        int y = top + 14;
        int rowH = 26;

        // Vehicles that can be called or stored here, or are being prepared at one of its places.
        List<Packets.GarageVehicle> rows = new ArrayList<>();
        // A vehicle is kept when it has a callable entry or is storable here, or when it is
        // preparing at a place whose name matches one of this port's places.
        for (Packets.GarageVehicle v : d.vehicles()) {
            boolean here = spots(p, v.id()) != null || p.storable().contains(v.id());
            boolean coming = v.state().equals("preparing")
                    && p.places().stream().anyMatch(q -> q.name().equals(v.where()));
            if (!here && !coming) {
                continue;
            }
            rows.add(v);
        }
        rows.sort(Comparator.comparing(Packets.GarageVehicle::name, String.CASE_INSENSITIVE_ORDER));
        // Same fallback as the main list: the first row when portVehicle is absent.
        Packets.GarageVehicle v = rows.stream().filter(r -> r.id().equals(portVehicle)).findFirst()
                .orElse(rows.isEmpty() ? null : rows.get(0));
        // A port that is off or has no terminal is explained where the list would be.
        String closed = p.status() == 2 ? "ui.garage.port.off"
                : p.status() == 1 ? "ui.garage.port.no_terminal" : null;
        if (list) {
            if (closed != null) {
                paragraph(g, Tr.t(closed), x0 + 2, y + 4, lw - 4, 0xFFFF7A66);
            } else if (rows.isEmpty()) {
                paragraph(g, Tr.t("ui.garage.port.none"), x0 + 2, y + 4, lw - 4, 0xFFA8A69C);
            }
        }

        // List: vehicles that can be dealt with at the port
        int visible = Math.max(1, (bottom - y + 2) / (rowH + 2));
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, rows.size() - visible)));
        int listW = rows.size() > visible ? lw - 6 : lw;
        // In the phone details screen the loop runs over an empty list, so no rows or hit areas
        // are made.
        for (Packets.GarageVehicle r : list
                ? rows.subList(listScroll, Math.min(rows.size(), listScroll + visible)) : List.<Packets.GarageVehicle>of()) {
            boolean sel = r == v;
            if (sel) {
                s.brassBar(g, x0, y, listW, rowH);
            } else {
                s.bar(g, x0, y, listW, rowH);
            }
            s.text(g, s.fit(r.name(), listW - 14), x0 + 7, y + 4, sel ? 0xFFFFEB8C : 0xFFE6E2D6);
            s.small(g, s.ellipsize(state(r), listW - 14), x0 + 7, y + 15, colour(r));
            s.hit(x0, y, listW, rowH, () -> {
                portVehicle = r.id();
                portPlace = null;
                phoneDetail = s.phone;
            });
            y += rowH + 2;
        }
        if (!board) {
            return;
        }

        // Console of the chosen vehicle + map of the places
        List<Integer> spots = v == null ? null : spots(p, v.id());
        boolean calling = spots != null;
        if (spots == null) {
            spots = List.of();
        }
        // The bottom 34 px hold the legend, the hint and the action button; the map fills the
        // rest.
        int footer = bottom - 34;
        map(g, p, spots, calling, px + 4, ptop + 4, pw - 8, footer - ptop - 18);

        // Legend: its wording depends on whether the chosen vehicle can be called here.
        int ly = footer - 11;
        int lx = legend(g, px + 6, ly, PLACE_OK, calling ? "ui.garage.port.legend.ok" : "ui.garage.port.legend.free");
        lx = legend(g, lx, ly, PLACE_TAKEN, "ui.garage.port.legend.taken");
        legend(g, lx, ly, PLACE_OTHER, calling ? "ui.garage.port.legend.other" : "ui.garage.port.legend.closed");

        if (v == null) {
            return;
        }
        // Storing is checked before the preparing state and takes its place; only one action is
        // ever offered.
        if (p.storable().contains(v.id())) {
            // The vehicle can be stored: hint and store button.
            s.small(g, s.ellipsize(Tr.t("ui.garage.port.store_hint"), pw - 12), px + 6, footer + 2, 0xFFA8A69C);
            String label = Tr.t("ui.garage.port.store");
            int bw = font.width(label) + 16;
            s.button(g, label, px + pw - 6 - bw, bottom - 20, bw, 16, true, () -> {
                if (!ClientPhoneState.demo) {
                    Net.send(new Packets.GarageStore(v.id()));
                }
            });
            return;
        }
        if (v.state().equals("preparing")) {
            s.small(g, s.ellipsize(state(v), pw - 12), px + 6, footer + 2, 0xFFE3B357);
            return;
        }
        // portPlace is only honoured when it is one of the vehicle's spots; the size check skips
        // indexes past the place list.
        Packets.GaragePlace picked = null;
        for (int i : spots) {
            if (i < p.places().size() && p.places().get(i).pos().equals(portPlace)) {
                picked = p.places().get(i);
            }
        }
        // When a fee is due, it is named with its translated item, and that comes before the full
        // or pick hints.
        String hint = v.fee() > 0
                ? Tr.t("ui.garage.port.fee", v.fee(), I18n.get(v.feeItem()))
                : Tr.t(spots.isEmpty() ? "ui.garage.port.full" : "ui.garage.port.pick");
        s.small(g, s.ellipsize(hint, pw - 12), px + 6, footer + 2,
                v.fee() > 0 || spots.isEmpty() ? 0xFFFF7A66 : 0xFFA8A69C);
        // With no free place, the hint is shown but there is no call button.
        if (spots.isEmpty()) {
            return;
        }
        String label = Tr.t(v.fee() > 0 ? "ui.garage.port.pay" : "ui.garage.port.call");
        int bw = font.width(label) + 16;
        // A null target leaves the choice of place to the server.
        BlockPos target = picked == null ? null : picked.pos();
        s.button(g, label, px + pw - 6 - bw, bottom - 20, bw, 16, true, () -> {
            if (!ClientPhoneState.demo) {
                Net.send(new Packets.GarageCall(v.id(), target));
            }
            // The picked place is cleared after sending, so the next call starts from automatic.
            portPlace = null;
        });
        String where = picked == null ? Tr.t("ui.garage.port.call_auto")
                : Tr.t("ui.garage.port.place", picked.name());
        s.small(g, s.ellipsize(where, pw - bw - 18), px + 6, bottom - 15,
                picked == null ? 0xFFA8A69C : 0xFFFFEB8C);
    }

    /** Top-down map of the port's places, scaled to fit the given area. */
    private void map(GuiGraphics g, Packets.GaragePort p, List<Integer> spots, boolean calling, int x, int y, int w, int h) {
        // The background grid lines are drawn every 12 px.
        g.fill(x, y, x + w, y + h, 0xFF22302A);
        for (int gx = x + 12; gx < x + w; gx += 12) {
            g.fill(gx, y, gx + 1, y + h, 0x18FFFFFF);
        }
        for (int gy = y + 12; gy < y + h; gy += 12) {
            g.fill(x, gy, x + w, gy + 1, 0x18FFFFFF);
        }
        if (p.places().isEmpty()) {
            paragraph(g, Tr.t("ui.garage.port.no_place"), x + 5, y + 5, w - 10, 0xFFA8A69C);
            return;
        }
        // The bounding box of all places in world X/Z; the +1 turns the inclusive far corners into
        // exclusive edges.
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (Packets.GaragePlace q : p.places()) {
            x0 = Math.min(x0, q.x0());
            z0 = Math.min(z0, q.z0());
            x1 = Math.max(x1, q.x1() + 1);
            z1 = Math.max(z1, q.z1() + 1);
        }
        // Pixels per block: fits the box with 5 px margins, capped at 6. Demo example: 62 x 38
        // blocks in a 200 x 120 area gives min(190 / 62 = 3.06, 110 / 38 = 2.89) = 2.89.
        double k = Math.min(6.0, Math.min((double) (w - 10) / (x1 - x0), (double) (h - 10) / (z1 - z0)));
        // The offsets centre the scaled box in the area.
        int ox = x + (int) ((w - (x1 - x0) * k) / 2);
        int oy = y + (int) ((h - (z1 - z0) * k) / 2);
        for (int i = 0; i < p.places().size(); i++) {
            Packets.GaragePlace q = p.places().get(i);
            int rx = ox + (int) ((q.x0() - x0) * k);
            int ry = oy + (int) ((q.z0() - z0) * k);
            // Each rectangle is at least 5 px, so small places stay visible and clickable.
            int rw = Math.max(5, (int) ((q.x1() + 1 - q.x0()) * k));
            int rh = Math.max(5, (int) ((q.z1() + 1 - q.z0()) * k));
            boolean ok = spots.contains(i);
            boolean sel = ok && q.pos().equals(portPlace);
            // Callable places are green and brighter under the cursor. When no call is possible,
            // free places (state 0) are also green; state 1 is taken, state 3 is unknown, and
            // everything else is other.
            int fill = ok ? (s.inside(rx, ry, rw, rh) ? PLACE_OK_HOVER : PLACE_OK)
                    : !calling && q.state() == 0 ? PLACE_OK
                    : q.state() == 1 ? PLACE_TAKEN
                    : q.state() == 3 ? PLACE_UNKNOWN
                    : PLACE_OTHER;
            g.fill(rx, ry, rx + rw, ry + rh, fill);
            // A chosen place gets a double outline, and a personal place gets its own outline
            // colour.
            g.renderOutline(rx, ry, rw, rh, sel ? 0xFFFFEB8C : q.personal() ? 0xFF7FE0C8 : 0xFF15171B);
            if (sel && rw > 4 && rh > 4) {
                g.renderOutline(rx + 1, ry + 1, rw - 2, rh - 2, 0xFFFFEB8C);
            }
            // Names are drawn only when the rectangle has room for them.
            if (rw > 14 && rh > 9) {
                String name = s.ellipsize(q.name(), rw - 4);
                s.small(g, name, rx + (rw - s.smallWidth(name)) / 2, ry + rh / 2 - 3, 0xFFFFFFFF);
            }
            if (ok) {
                // Only callable places are clickable; clicking the chosen place again clears it.
                s.hit(rx, ry, rw, rh, () -> portPlace = q.pos().equals(portPlace) ? null : q.pos());
            }
        }
    }

    /** Draw a legend entry, returns the x of the next one. */
    private int legend(GuiGraphics g, int x, int y, int colour, String key) {
        // A 6 px swatch followed by the text, with an 8 px gap before the next entry.
        g.fill(x, y, x + 6, y + 6, colour);
        String t = Tr.t(key);
        s.small(g, t, x + 9, y, 0xFFA8A69C);
        return x + 9 + s.smallWidth(t) + 8;
    }

    /** Places this vehicle could be called to, null when it cannot be called at this port. */
    private static List<Integer> spots(Packets.GaragePort p, UUID vehicle) {
        // The first entry for the vehicle wins. Returning null rather than an empty list is what
        // tells "not callable" apart from "no free place".
        for (Packets.GarageSpots c : p.callable()) {
            if (c.vehicle().equals(vehicle)) {
                return c.places();
            }
        }
        return null;
    }

    /**
     * Wrapped lines are drawn 10 px apart.
     */
    private void paragraph(GuiGraphics g, String text, int x, int y, int w, int colour) {
        for (String l : wrap(text, w)) {
            s.small(g, l, x, y, colour);
            y += 10;
        }
    }

    /**
     * The label goes on the left and the value is right-aligned; the value is ellipsized to the
     * width the label leaves.
     */
    private int line(GuiGraphics g, int px, int pw, int y, String key, String value, int colour) {
        String label = Tr.t("ui.garage." + key);
        s.small(g, label, px + 6, y, 0xFFA8A69C);
        String t = s.ellipsize(value, pw - 24 - s.smallWidth(label));
        s.small(g, t, px + pw - 6 - s.smallWidth(t), y, colour);
        return y + 12;
    }

    /**
     * An unknown or "stored" state falls back to the stored wording, and an empty location shows a
     * dash. A transfer names its target instead of the current location.
     */
    private static String state(Packets.GarageVehicle v) {
        String where = v.where().isEmpty() ? "—" : v.where();
        return switch (v.state()) {
            case "preparing" -> Tr.t("ui.garage.state.preparing", where, time(v.seconds()));
            case "ready" -> Tr.t("ui.garage.state.ready", where, time(v.seconds()));
            case "transfer" -> Tr.t("ui.garage.state.transfer", v.transferTo(), time(v.seconds()));
            case "impounded" -> v.fee() > 0
                    ? Tr.t("ui.garage.state.impounded_fee", where, v.fee(), I18n.get(v.feeItem()))
                    : Tr.t("ui.garage.state.impounded", where);
            case "arriving", "parked", "departing" -> Tr.t("ui.garage.state." + v.state(), where);
            default -> Tr.t("ui.garage.state.stored", where);
        };
    }

    /**
     * States not listed fall back to a neutral colour.
     */
    private static int colour(Packets.GarageVehicle v) {
        return switch (v.state()) {
            case "transfer", "preparing", "arriving", "departing" -> 0xFFE3B357;
            case "impounded" -> 0xFFFF7A66;
            case "ready", "stored" -> 0xFF8FD47A;
            default -> 0xFFE0E0E0;
        };
    }

    /**
     * Negative seconds count as 0. Example: 42 gives the seconds key with 42, and 101 gives the
     * minutes key with 1 and "41".
     */
    private static String time(int seconds) {
        int t = Math.max(0, seconds);
        return t < 60 ? Tr.t("ui.garage.sec", t) : Tr.t("ui.garage.min", t / 60, String.format("%02d", t % 60));
    }

    /**
     * Greedy word wrap on single spaces. A word wider than w stays whole on its own line, and
     * empty text returns an empty list.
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
        if (!line.isEmpty()) {
            out.add(line.toString());
        }
        return out;
    }

    // ===================================================================================
    //  DEMO
    // ===================================================================================
    /** Demo only: whether the demo garage allows transfers. */
    static boolean demoTransfers = true;
    /**
     * All demo vehicles use this dimension, so their dimension row is hidden when the player is in
     * the overworld.
     */
    private static final ResourceLocation WORLD = ResourceLocation.withDefaultNamespace("overworld");

    /**
     * The id comes from the name's bytes, so the same name always gives the same UUID; DEMO_PORT
     * relies on this to refer to DEMO's vehicles. Every demo vehicle gets the same fixed owner.
     */
    private static Packets.GarageVehicle demo(String name, int kind, String size, int x, int y, int z, int blocks,
            String state, String where, String to, int secs, int fee, List<String> crew, List<Packets.GarageDest> dests) {
        return new Packets.GarageVehicle(UUID.nameUUIDFromBytes(name.getBytes()), name, "Steve_42", kind, size,
                x, y, z, blocks, WORLD, state, where, to, secs, fee, "item.minecraft.emerald", crew, dests);
    }

    /**
     * Four vehicles in different states. Only the first is stored and has two destinations, so the
     * transfer console has something to cycle through.
     */
    static final Packets.GarageData DEMO = new Packets.GarageData(true, true, List.of(
            demo("Aurore", 0, "M", 14, 6, 12, 1842, "stored", "Port-Nord", "", -1, 0,
                    List.of("Alex_Mine", "Bob_Builder"),
                    List.of(new Packets.GarageDest(new BlockPos(0, 64, 0), "Spatioport Central", 101),
                            new Packets.GarageDest(new BlockPos(9, 64, 9), "Mine Est", 340))),
            demo("Mule", 1, "S", 7, 4, 5, 212, "transfer", "Mine Est", "Spatioport Central", 42, 0, List.of(), List.of()),
            demo("Taupe", 1, "S", 6, 4, 6, 0, "parked", "Hangar perso", "", -1, 0, List.of(), List.of()),
            demo("Goéland", 2, "L", 24, 9, 11, 3120, "impounded", "Spatioport Central", "", -1, 8, List.of(), List.of())));

    /**
     * w and l are the extents in blocks, and the far corner is inclusive; e.g. x = 0 with w = 18
     * covers 0 to 17.
     */
    private static Packets.GaragePlace place(String name, int x, int z, int w, int l, int state, boolean personal) {
        return new Packets.GaragePlace(new BlockPos(x, 64, z), name, x, z, x + w - 1, z + l - 1, w, 10, l, state, personal);
    }

    /** Demo garage port: seven places, one of them personal. */
    static final Packets.GaragePort DEMO_PORT = new Packets.GaragePort(3, "Port-Nord", List.of(
            place("H1", 0, 0, 18, 22, 0, false),
            place("H2", 22, 0, 18, 22, 1, false),
            place("H3", 44, 0, 18, 22, 0, true),
            place("P1", 0, 28, 9, 9, 1, false),
            place("P2", 13, 28, 9, 9, 0, false),
            place("P3", 26, 28, 9, 9, 0, false),
            place("Quai", 40, 28, 22, 10, 2, false)),
            List.of(new Packets.GarageSpots(DEMO.vehicles().get(0).id(), List.of(0, 2))),
            List.of(DEMO.vehicles().get(2).id()));

    /** Demo only: open the port view on the given vehicle, optionally with a place picked. */
    void demoPort(int vehicle, boolean place) {
        // Place index 2 is among the first demo vehicle's callable places (0 and 2), so with
        // vehicle 0 the picked place is honoured.
        atPort = true;
        portVehicle = DEMO.vehicles().get(vehicle).id();
        portPlace = place ? DEMO_PORT.places().get(2).pos() : null;
    }
}
