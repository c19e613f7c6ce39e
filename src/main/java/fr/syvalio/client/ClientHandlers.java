/*
 * Applies each packet type from Packets to client state, one static method per type. Most handlers
 * overwrite or patch the static fields of ClientPhoneState, or the data holders of the Stations
 * and Garage apps. Photo and video packets go straight to PhotoTransfers and VideoCall. Messages,
 * calls and alerts also decide whether to raise a Notifier popup, based on whether the app is
 * installed and on what screen is open.
 */
package fr.syvalio.client;

import fr.syvalio.network.Packets;
import fr.syvalio.server.GroupStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

public final class ClientHandlers {

    private ClientHandlers() {
    }

    /**
     * The snapshot is applied before any photo is requested, so the library and transfers see the
     * new state; then every photo id it lists is asked for.
     */
    public static void phoneState(Packets.PhoneState s) {
        ClientPhoneState.apply(s);
        PhotoLibrary.open();
        s.photos().forEach(PhotoTransfers::want);
    }

    /**
     * The list is copied into a mutable ArrayList so newMessage can append to it; a later
     * ThreadData for the same party replaces the whole thread.
     */
    public static void thread(Packets.ThreadData t) {
        ClientPhoneState.threads.put(t.other(), new ArrayList<>(t.messages()));
    }

    /**
     * The onMessage hook runs first and sees every message, including our own.
     */
    public static void newMessage(Packets.NewMessage n) {
        if (onMessage != null) onMessage.accept(n);
        Packets.Msg m = n.message();
        boolean mine = m.from().equals(ClientPhoneState.me);
        // where it lands: the group it came from, the sender's DM, or our own DM (sent elsewhere)
        UUID other = !mine && n.group().isEmpty() ? m.from() : m.to();
        // A message is only appended to a thread that is already loaded, and a message whose id is
        // already there is skipped, so an echo is never added twice.
        List<Packets.Msg> thread = ClientPhoneState.threads.get(other);
        if (thread != null && thread.stream().noneMatch(x -> x.id() == m.id()))
            thread.add(m);
        if (!mine) {
            if (!m.photo().isEmpty()) PhotoTransfers.want(m.photo());
            Minecraft mc = Minecraft.getInstance();
            // If the open tablet is showing this thread, the thread is requested again instead of
            // raising a popup.
            boolean reading = mc.screen instanceof TabletScreen ts && ts.isReading(other);
            if (reading) Net.send(new Packets.OpenThread(other));
            else if (AppStore.isInstalled(TabletScreen.App.MESSAGES) && !GroupStore.isEvent(m)) {
                // A direct message is keyed by the sender; a group message is keyed by the group
                // id in m.to(), with a title such as "Alice · Builders".
                if (n.group().isEmpty())
                    Notifier.message(m.from(), m.from(), n.fromName(), m.text(), !m.photo().isEmpty());
                else
                    Notifier.message(m.to(), m.from(),
                            n.fromName() + " · " + Tr.msg(n.group()), m.text(), !m.photo().isEmpty());
            }
        }
    }

    public static void photoData(Packets.PhotoData p) {
        PhotoTransfers.data(p);
    }

    public static void photoPart(Packets.PhotoPart p) {
        PhotoTransfers.part(p);
    }

    public static void photoWanted(Packets.PhotoWanted w) {
        PhotoTransfers.wanted(w);
    }

    public static void photoUnavailable(Packets.PhotoUnavailable u) {
        PhotoTransfers.unavailable(u);
    }

    public static void photoStored(Packets.PhotoStored s) {
        // Nothing happens unless PhotoCapture.keep accepts the id; only then is the photo marked
        // taken and the UI sound played.
        if (!PhotoCapture.keep(s.id())) return;
        PhotoTransfers.taken(s.id(), Tr.t("notice.photo_saved"));
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1));
    }

    public static void callState(Packets.CallState c) {
        // The previous state is read before it is overwritten, so each branch below fires only on
        // entering a state, not on repeats.
        int previous = ClientPhoneState.call.state();
        ClientPhoneState.call = c;
        if (c.state() == Packets.CALL_ACTIVE && previous != Packets.CALL_ACTIVE)
            ClientPhoneState.callStartLocal = System.currentTimeMillis();
        if (c.state() == Packets.CALL_INCOMING && previous != Packets.CALL_INCOMING
                && AppStore.isInstalled(TabletScreen.App.CALLS))
            Notifier.call(c.other(), c.group().isEmpty() ? c.name()
                            : c.name() + " · " + Tr.msg(c.group()), c.number());
        // The call-ended notice is skipped if another notice was set within 2000 ms, so it does
        // not overwrite it; for example, a notice at 10000 and state 0 at 11500 gives 1500 and no
        // notice.
        if (c.state() == Packets.CALL_IDLE && previous != Packets.CALL_IDLE
                && System.currentTimeMillis() - ClientPhoneState.lastNoticeAt > NOTICE_KEEP_MS)
            ClientPhoneState.notice(Tr.t("notice.call_ended"));
    }

    public static void videoFrame(Packets.VideoFrameOut f) {
        VideoCall.received(f);
    }

    public static void notice(Packets.Notice n) {
        String text = Tr.msg(n.key(), n.args());
        ClientPhoneState.notice(text);
        // The key must be set after notice(), because notice() clears lastNoticeKey.
        ClientPhoneState.lastNoticeKey = n.key();
        if (!(Minecraft.getInstance().screen instanceof TabletScreen))
            Notifier.system(text);
    }

    public static void stationData(Packets.StationData s) {
        StationsApp.data = s;
    }

    public static void trainAlert(Packets.TrainAlert a) {
        String text = Tr.t("ui.stations.arrived", a.train(), a.station());
        ClientPhoneState.notice(text);
        StationsApp.watchOver();
        Notifier.train(text);
    }

    public static void garageData(Packets.GarageData d) {
        GarageApp.data = d;
    }

    public static void garagePort(Packets.GaragePort p) {
        GarageApp.port = p;
    }

    public static void garageAlert(Packets.GarageAlert a) {
        String text = Tr.t("ui.garage.alert." + a.kind(), a.vehicle(), a.where());
        ClientPhoneState.notice(text);
        Notifier.garage(text);
    }

    public static void submarineData(Packets.SubmarineData d) {
        SubmarineInfo.receive(d);
    }

    public static void musicJamState(Packets.MusicJamState m) {
        ClientPhoneState.musicJammed = m.jammed();
    }

    /**
     * Jamming clears every lit key and releases keys held on an open tablet.
     */
    public static void jamState(Packets.JamState j) {
        ClientPhoneState.jammed = j.jammed();
        if (j.jammed()) {
            TabletScreen.LIT.clear();
            if (Minecraft.getInstance().screen instanceof TabletScreen ts) ts.releaseHeldKeys();
            ClientPhoneState.notice(Tr.t("notice.jammed"));
        } else
            ClientPhoneState.notice(Tr.t("notice.network_back"));
    }

    public static void linkEcho(Packets.LinkEcho e) {
        // The tape line reads, for example, "A ▸ Door ON", or "A ▸ ON" when the label is empty;
        // LIT then tracks which keys are currently on.
        String label = e.label().isEmpty() ? "" : " " + e.label();
        ClientPhoneState.pushTape(e.key() + " ▸" + label + (e.on() ? " ON" : " OFF"));
        if (e.on()) TabletScreen.LIT.add(e.key());
        else TabletScreen.LIT.remove(e.key());
    }

    static final long NOTICE_KEEP_MS = 2000L;
    /**
     * An optional single listener called by newMessage before any state changes; null means none.
     */
    static Consumer<Packets.NewMessage> onMessage;
}
