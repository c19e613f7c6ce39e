/*
 * Holds the last submarine snapshot with its arrival time and a version counter. It compares each
 * live entry with the previous live entry for the same id to raise crack, breach and near-crush
 * alerts. receive replaces data, updates previous and nearCrush, then drops ids no longer listed;
 * reset clears all of it. The helpers read the same static data, so the tablet page and the HUD
 * agree on danger levels, names, ages and the followed index.
 */
package fr.syvalio.client;

import fr.syvalio.compat.Compat;
import fr.syvalio.network.Packets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Client-side submarine state, fed by {@link Packets.SubmarineData}. The phone
 * draws from this, and it alone fires alerts when a submarine cracks, breaches or
 * drifts into its pressure margin.
 */
final class SubmarineInfo {
    private SubmarineInfo() {}

    /** Readings older than this are not drawn on the HUD. */
    static final long STALE_MS = 8_000L;

    static Packets.SubmarineData data;
    static long receivedAt;
    /**
     * Raised on every receive and reset, so a reader can tell that the snapshot changed.
     */
    static int version;

    /**
     * Last live entry per id. An entry that goes dark keeps its last live reading until its id
     * leaves the list.
     */
    private static final Map<UUID, Packets.SubEntry> previous = new HashMap<>();
    /**
     * Ids already alerted during the current approach to crush depth.
     */
    private static final Set<UUID> nearCrush = new HashSet<>();

    /** Test hook: make {@link #available()} true while a test hands in readings. */
    static boolean forTests;

    /** The feature exists only when Deep Seas is present. */
    static boolean available() {
        return Compat.DEEP_SEAS.client() || forTests;
    }

    /** Whether the readings are recent enough to draw at all. */
    static boolean fresh() {
        return data != null && System.currentTimeMillis() - receivedAt < STALE_MS;
    }

    /** Ask for fresh readings. */
    static void request() {
        if (available())
            Net.send(new Packets.RequestSubmarines());
    }

    static void receive(Packets.SubmarineData d) {
        data = d;
        receivedAt = System.currentTimeMillis();
        version++;
        // An unsupported snapshot is stored but triggers no comparison.
        if (!d.supported())
            return;

        for (int i = 0; i < d.subs().size(); i++) {
            var e = d.subs().get(i);
            if (!e.live())
                continue; // only live readings are compared and alerted on
            // put returns the earlier entry, so the first live reading for an id is stored without
            // any alert.
            var prev = previous.put(e.id(), e);
            String name = name(e, i);
            boolean near = near(e, NotifSettings.subMargin);
            if (prev != null) {
                if (e.cracks() > prev.cracks())
                    alert("crack", Tr.t("ui.sub.alert.crack", name, e.cracks()));
                if (e.breached() && !prev.breached())
                    alert("breach", Tr.t("ui.sub.alert.breach", name));
                // One call per approach, not one per reading: re-arm only once it
                // is more than 5 past the margin.
                if (near && !nearCrush.contains(e.id()))
                    alert("crush", Tr.t("ui.sub.alert.crush", name, Math.max(0, e.crush() - e.depth())));
            }
            // With margin 10 and crush 200, depth 190 alerts once. Depth 187 is within margin + 5
            // and stays quiet. Only at 184 or shallower is the id cleared so it can alert again.
            if (near)
                nearCrush.add(e.id());
            else if (!near(e, NotifSettings.subMargin + 5))
                nearCrush.remove(e.id());
        }
        // Forgets ids that are no longer listed, so a submarine linked again starts without a
        // comparison.
        previous.keySet().removeIf(id -> d.subs().stream().noneMatch(e -> e.id().equals(id)));
    }

    /** No crush depth or no depth means no margin. */
    private static boolean near(Packets.SubEntry e, int margin) {
        return e.crush() > 0 && e.depth() > 0 && e.crush() - e.depth() <= margin;
    }

    private static void alert(String what, String text) {
        // Each alert kind can be switched off separately.
        if (!NotifSettings.subAlert(what))
            return;
        // Shown as a phone notice and passed on to the notifier.
        ClientPhoneState.notice(text);
        Notifier.submarine(text);
    }

    /** The submarine's display name, or its number when it has none. */
    static String name(Packets.SubEntry e, int index) {
        return e.name().isEmpty() ? Tr.t("ui.sub.default_name", index + 1) : e.name();
    }

    /** Seconds since last seen, advancing between packets. -1 for "never seen". */
    static int age(Packets.SubEntry e) {
        if (e.live())
            return 0;
        if (e.age() < 0)
            return -1;
        // Sent age plus whole seconds since arrival: an age of 30 read 5.5 s later gives 35.
        return e.age() + (int) ((System.currentTimeMillis() - receivedAt) / 1000L);
    }

    /** Short relative time for a count of seconds. */
    static String ago(int seconds) {
        // Zero seconds still shows 1. 3599 gives 59 minutes and 7200 gives 2 hours.
        if (seconds < 60)
            return Tr.t("ui.sub.ago_s", Math.max(1, seconds));
        if (seconds < 3600)
            return Tr.t("ui.sub.ago_min", seconds / 60);
        if (seconds < 86400)
            return Tr.t("ui.sub.ago_h", seconds / 3600);
        return Tr.t("ui.sub.ago_d", seconds / 86400);
    }

    /**
     * Danger level of a depth against its crush depth: 0 safe, 1 close (warning
     * band), 2 at or below crush depth.
     */
    static int danger(int depth, int limit) {
        if (limit <= 0 || depth <= 0)
            return 0;
        if (depth >= limit)
            return 2;
        // With limit 100, depth 80 is level 1, 79 is level 0, and 100 or more is level 2.
        return depth >= limit * 0.8 ? 1 : 0;
    }

    /**
     * Index of the submarine the HUD follows, looked up by its id; the first one
     * when none matches, -1 when there are none.
     */
    static int followed() {
        if (data == null || data.subs().isEmpty())
            return -1;
        for (int i = 0; i < data.subs().size(); i++)
            if (data.subs().get(i).id().equals(NotifSettings.subHudId))
                return i;
        return 0;
    }

    /**
     * Raises version so readers notice the cleared data.
     */
    static void reset() {
        data = null;
        previous.clear();
        nearCrush.clear();
        version++;
    }
}
