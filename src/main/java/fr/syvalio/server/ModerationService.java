/*
 * Handles player blocking and abuse reports sent from tablets, and builds the chat lines staff
 * read through /syvalio reports. block and report both return early when the actor has no tablet
 * or targets themselves. Otherwise they change the Moderation saved data for the server and answer
 * the actor through PhoneService.notice. report freezes a message thread as evidence. It allows
 * one open report per reporter and target pair, applies a per-reporter cooldown kept only in
 * memory in lastReport, and alerts online staff at once; onLogin tells staff who join later how
 * many reports are open. list, show and close back the command, using clickable components that
 * rerun it.
 */
package fr.syvalio.server;

import fr.syvalio.SyvaLio;
import fr.syvalio.PocketConfig;
import fr.syvalio.network.Packets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Blocages et signalements soumis au staff. */
public final class ModerationService {

    // Delai minimal entre deux signalements d'un meme joueur.
    static final long REPORT_INTERVAL_MS = 30_000;

    /**
     * Reporter UUID mapped to the System.currentTimeMillis() value of that player's last accepted
     * report. It is a static map held only in memory, emptied per player by forget and entirely by
     * clear.
     */
    private static final Map<UUID, Long> lastReport = new HashMap<>();

    private ModerationService() {
    }

    /** Bloque un correspondant ou retire le blocage. */
    public static void block(ServerPlayer actor, UUID target, boolean block) {
        // These early returns also skip the final PhoneService.sync, so a refused call sends
        // nothing back to the client.
        if (!PhoneService.hasTablet(actor) || target.equals(actor.getUUID()))
            return;

        Moderation mod = Moderation.get(actor.server);
        // The display name is resolved once and used by both the blocked and the unblocked
        // notices.
        String targetName = PhoneService.nameFor(actor.server, actor.getUUID(), target);

        if (block) {
            // Seuls les joueurs presents dans l'annuaire peuvent etre bloques.
            if (PhoneDirectory.get(actor.server).byUuid(target).isEmpty())
                return;

            // When mod.block reports no change, the actor is told about the limit only if they
            // already hold 500 or more blocks; any other refusal stays silent.
            if (mod.block(actor.getUUID(), target)) {
                // Coupe un eventuel appel en cours avec le bloque.
                CallService.separate(actor.server, actor.getUUID(), target);
                // Et on vide la demande d'ajout en attente.
                ContactBook.get(actor.server).dropRequest(target, actor.getUUID());
                // The call is cut and the pending request from the target is dropped only when a
                // new block was recorded, before the actor is notified.
                PhoneService.notice(actor, "notice.blocked", targetName);
            } else if (mod.blockedBy(actor.getUUID()).size() >= 500) {
                PhoneService.notice(actor, "notice.too_many_blocked");
            }
        } else if (mod.unblock(actor.getUUID(), target)) {
            PhoneService.notice(actor, "notice.unblocked", targetName);
        }

        // Runs on every path past the first check, including blocks and unblocks that changed
        // nothing, so the client always gets fresh state.
        PhoneService.sync(actor);
    }

    /** Signale {@code target} avec les 30 derniers messages de la conversation stockes sur le serveur. */
    public static void report(ServerPlayer actor, UUID target, String reason) {
        // The public entry point takes the last 30 stored messages between the two players as
        // evidence; the package-private overload takes the thread directly.
        report(actor, target, reason, MessageStore.get(actor.server).thread(actor.getUUID(), target, Moderation.REPORT_MESSAGES));
    }

    /**
     * Signale {@code target}.
     *
     * <p>{@code thread} est la conversation jointe comme preuve ; elle est figee
     * dans le signalement au moment ou il est cree.
     */
    static void report(ServerPlayer actor, UUID target, String reason, List<Packets.Msg> thread) {
        if (!PhoneService.hasTablet(actor) || target.equals(actor.getUUID()))
            return;
        // Any reason not listed in Moderation.REASONS is replaced by the literal "Autre" before it
        // is stored, logged or shown.
        String cleanReason = Moderation.REASONS.contains(reason) ? reason : "Autre";

        MinecraftServer server = actor.server;
        // La preuve doit contenir au moins un message ecrit par le joueur signale.
        if (thread.stream().noneMatch(m -> m.from().equals(target))) {
            PhoneService.notice(actor, "notice.report_nothing");
            return;
        }

        Moderation mod = Moderation.get(server);
        // The duplicate check comes before the cooldown, so a refused duplicate does not start a
        // new wait.
        if (mod.hasOpenReport(actor.getUUID(), target)) {
            PhoneService.notice(actor, "notice.report_already");
            return;
        }

        long now = System.currentTimeMillis();
        Long last = lastReport.get(actor.getUUID());
        // Example: a last report at 100000 and a new one at 120000 give 20000, which is under
        // 30000, so the player must wait; at 130000 the gap is exactly 30000 and the report goes
        // through.
        if (last != null && now - last < REPORT_INTERVAL_MS) {
            PhoneService.notice(actor, "notice.report_wait");
            return;
        }
        // The timestamp is stored only after every refusal check has passed, so rejected attempts
        // never restart the cooldown.
        lastReport.put(actor.getUUID(), now);

        Moderation.Report report = mod.addReport(actor.getUUID(), target, now, cleanReason, thread);
        PhoneService.notice(actor, "notice.report_sent");

        SyvaLio.LOGGER.info("[Pocket Link] Signalement #{} : {} signale {} ({})",
                report.id(), name(server, actor.getUUID()), name(server, target), cleanReason);

        // Alerte immediatement tout le staff deja connecte. Pour ceux qui seront
        // connectes plus tard, "onLogin()" signale le nombre de signalements ouverts.
        Component alert = prefix()
                .append(Component.translatable("syvalio.report.alert", name(server, actor.getUUID()),
                        name(server, target), reason(cleanReason)))
                .append(link(Component.translatable("syvalio.report.read"), report.id()));
        // The alert is built once and sent to every online player who passes isStaff at this
        // moment.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (isStaff(player))
                player.sendSystemMessage(alert);
        }
    }

    /** Signale aux arrivants du staff les signalements en attente. */
    public static void onLogin(ServerPlayer player) {
        if (!isStaff(player))
            return;

        // reports(true) is the same call list makes for its open-only view, so this count matches
        // the default list.
        int open = Moderation.get(player.server).reports(true).size();
        if (open <= 0)
            return;

        // Exactly one open report picks the singular key; the clickable part runs the listing
        // command.
        player.sendSystemMessage(prefix().append(Component.translatable(open == 1
                        ? "syvalio.report.waiting_one"
                        : "syvalio.report.waiting", open))
                .append(command(Component.translatable("syvalio.report.see"), "/syvalio reports")));
    }

    /**
     * Le(s) profil(s) qui lisent les signalements.
     *
     * <p>Le niveau de permission requis vient de la config. Il s'applique partout
     * de la meme facon : aux alertes comme a la commande.
     */
    public static boolean isStaff(ServerPlayer player) {
        // The permission level is read from PocketConfig on every call, and the command
        // registration applies the same value, so the players who get alerts are the ones who can
        // open them.
        return player.hasPermissions(PocketConfig.reportPermission());
    }

    /** Nettoie l'etat d'un joueur parti. */
    public static void forget(UUID player) {
        // Removing the entry lets the player's next report skip the cooldown check.
        lastReport.remove(player);
    }

    public static void clear() {
        lastReport.clear();
    }

    // ------------------------------------------------------------------
    // Commande slash : /syvalio reports (ou signalements).
    // ------------------------------------------------------------------

    public static List<Component> list(MinecraftServer server, boolean all) {
        // The flag is inverted: a default listing (all false) asks Moderation for open reports
        // only.
        List<Moderation.Report> reports = Moderation.get(server).reports(!all);
        List<Component> out = new ArrayList<>();

        // With nothing to show, a single header line is returned, and its key depends on whether
        // closed reports were included.
        if (reports.isEmpty()) {
            out.add(prefix().append(Component.translatable(all
                    ? "syvalio.report.none"
                    : "syvalio.report.none_open")));
            return out;
        }

        out.add(prefix().append(Component.translatable(
                all ? "syvalio.report.list_all" : "syvalio.report.list_open", reports.size())));
        // At most 20 lines are built, while the header gives the full count: with 35 reports the
        // header says 35 and 20 lines follow.
        for (Moderation.Report report : reports.subList(0, Math.min(20, reports.size()))) {
            // Each line shows id, date, reporter → reported and the reason. Closed reports get a
            // tag between spaces, and every line ends with a read link.
            MutableComponent line = Component.literal("#" + report.id() + " " + date(report.time()) + " \u00b7 "
                    + name(server, report.reporter()) + " \u2192 " + name(server, report.reported()) + " \u00b7 ")
                    .append(reason(report.reason()))
                    .append(report.closed()
                            ? Component.literal(" ").append(Component.translatable("syvalio.report.closed_tag")).append(" ")
                            : Component.literal(" "))
                    .append(link(Component.translatable("syvalio.report.read"), report.id()));
            out.add(line);
        }
        return out;
    }

    public static List<Component> show(MinecraftServer server, int id) {
        List<Component> out = new ArrayList<>();
        Moderation.Report report = Moderation.get(server).report(id).orElse(null);
        // An unknown id gives a single line that repeats the id asked for.
        if (report == null) {
            out.add(prefix().append(Component.translatable("syvalio.report.missing", id)));
            return out;
        }

        out.add(prefix().append(Component.translatable("syvalio.report.title",
                report.id(), date(report.time()), reason(report.reason()))));
        // Each name is followed by that player's phone number from PhoneService.numberOf.
        out.add(Component.translatable("syvalio.report.who",
                name(server, report.reporter()) + " (" + PhoneService.numberOf(server, report.reporter()) + ")",
                name(server, report.reported()) + " (" + PhoneService.numberOf(server, report.reported()) + ")"));
        for (Packets.Msg msg : report.messages()) {
            // Messages that carry a photo are shown as "[Photo] " followed by their text; the
            // image itself is not shown.
            String text = (msg.photo().isEmpty() ? "" : "[Photo] ") + msg.text();
            // Lines written by the reported player are white and the reporter's lines are gray, so
            // the two sides are easy to tell apart.
            ChatFormatting colour = msg.from().equals(report.reported()) ? ChatFormatting.WHITE : ChatFormatting.GRAY;
            out.add(Component.literal(new SimpleDateFormat("dd/MM HH:mm").format(new Date(msg.time())) + " "
                            + name(server, msg.from()) + " : ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(text).withStyle(colour)));
        }
        // An open report ends with a clickable command whose last word is the English literal
        // done, which the English registration of the command accepts.
        out.add(report.closed()
                ? Component.translatable("syvalio.report.closed").withStyle(ChatFormatting.GREEN)
                : command(Component.translatable("syvalio.report.close"), "/syvalio reports " + report.id() + " done"));
        return out;
    }

    public static boolean close(MinecraftServer server, int id) {
        // The boolean from Moderation.close becomes the command's success or failure message.
        return Moderation.get(server).close(id);
    }

    private static String name(MinecraftServer server, UUID id) {
        // Players missing from the directory are shown by their raw UUID string.
        return PhoneDirectory.get(server).byUuid(id).map(PhoneDirectory.Entry::name).orElse(id.toString());
    }

    private static String date(long time) {
        // A new SimpleDateFormat is made on each call, since that class is not thread-safe. It
        // formats in the JVM default time zone.
        return new SimpleDateFormat("dd/MM HH:mm").format(new Date(time));
    }

    private static MutableComponent prefix() {
        return Component.literal("[Pocket Link] ").withStyle(ChatFormatting.GOLD);
    }

    private static MutableComponent link(Component label, int id) {
        return command(label, "/syvalio reports " + id);
    }

    /**
     * Raison stockee, affichee traduite si elle fait partie des raisons connues,
     * brute sinon.
     */
    private static Component reason(String stored) {
        // A known reason becomes the key syvalio.report.reason.N, where N is its position in
        // REASONS: the third entry gives reason.2.
        int index = Moderation.REASONS.indexOf(stored);
        return index < 0 ? Component.literal(stored) : Component.translatable("syvalio.report.reason." + index);
    }

    private static MutableComponent command(Component label, String cmd) {
        // The label is wrapped in brackets and coloured aqua. Clicking runs cmd, and hovering
        // shows the exact command text.
        return Component.literal("[").append(label).append("]")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(cmd))));
    }
}
