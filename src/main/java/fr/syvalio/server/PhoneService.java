/*
 * Runs the server side of the tablet phone app: contacts, direct and group messages, photo
 * transfer and printing, key bindings and tablet tint. Network handlers call the public methods on
 * the server thread, and most of them check the tablet, jamming, blocking and a per-player rate
 * before they change the shared stores. Changes never push state directly; they call sync, which
 * queues a player, and tick later drains that queue through flushSyncs into syncNow, which
 * rebuilds the whole phone state. Image decoding and print preparation run on one daemon worker,
 * and only the result is handed back through server.execute. All per-player caches are static maps
 * keyed by UUID, so onLogout and onServerStopped must empty them.
 */
package fr.syvalio.server;

import fr.syvalio.SyvaLio;
import fr.syvalio.PocketConfig;
import fr.syvalio.compat.CameraCompat;
import fr.syvalio.compat.ExposureCompat;
import fr.syvalio.data.Binding;
import fr.syvalio.data.TabletBindings;
import fr.syvalio.item.Tablets;
import fr.syvalio.network.Packets;
import fr.syvalio.photo.PhotoCodec;
import fr.syvalio.registry.ModComponents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Serveur de l'application Téléphonie.
 *
 * Les caches par joueur (limitation, touches) sont à clé UUID.
 */
public final class PhoneService {

    /** Tag item : ce qui alimente l'imprimante photo. */
    public static final TagKey<Item> CAMERA_PAPER = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("camera", "image_paper"));

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private PhoneService() {
    }

    /** Cadence minimale entre envois, par joueur. */
    static final long MESSAGE_INTERVAL_MS = 400;
    /**
     * Shared by takePhoto and importCameraPhoto through lastPhoto, so a capture and an import
     * inside the same 3 seconds block each other.
     */
    static final long PHOTO_INTERVAL_MS = 3000;
    /**
     * Used by both addContact and giveNumber through lastContact, so these two actions share one
     * cooldown.
     */
    static final long CONTACT_INTERVAL_MS = 1000;
    /** Cadence minimale entre demandes de photo. */
    static final long REQUEST_INTERVAL_MS = 200;
    /** Portée du partage main à main, en blocs. */
    public static final double GIVE_RANGE = 16.0;
    /** Nombre maximal de photos annoncées au sync. */
    static final int MAX_WANTED = 200;
    /** Nombre maximal de conversations envoyées au sync. */
    static final int MAX_SYNCED = 1000;
    /** File des syncs demandés. */
    private static final Set<UUID> toSync = new LinkedHashSet<>();
    /** Tick du dernier sync envoyé, par joueur. */
    private static final Map<UUID, Integer> lastSync = new HashMap<>();

    /** Limiteur de requêtes par joueur. */
    public static final Throttle REQUESTS = new Throttle(60, 20);
    /** Ouvrir un fil renvoie jusqu'à 100 messages : on borne ça aussi. */
    private static final Throttle OPENS = new Throttle(10, 4);

    /** Ticks minimum entre deux syncs d'un même joueur. */
    private static final int SYNC_EVERY = 5;

    // ---- Synchronisation ----------------------------------------------------

    /** Marque le joueur à synchroniser à un prochain tick. */
    public static void sync(ServerPlayer p) {
        // Only queues the player, and toSync is a set, so ten calls in one tick still produce one
        // PhoneState; the packet is built later by flushSyncs.
        toSync.add(p.getUUID());
    }

    /** Émet les syncs demandés, au plus un tous les SYNC_EVERY ticks par joueur. */
    private static void flushSyncs(MinecraftServer server) {
        // With an empty queue, the tick costs nothing more than this check.
        if (toSync.isEmpty()) return;
        int now = server.getTickCount();
        // Iterates over a copy because entries are removed from toSync inside the loop.
        for (var id : new ArrayList<>(toSync)) {
            Integer last = lastSync.get(id);
            // The player waits only while fewer than SYNC_EVERY ticks have passed since the last
            // sync. For example, with last at 100, tick 103 keeps the entry queued and tick 105
            // sends it. If the tick counter is lower than last, the wait is skipped so the entry
            // cannot stay stuck.
            if (last != null && now - last < SYNC_EVERY && now >= last) {
                // Trop tôt : reste en file.
                continue;
            }
            // The entry leaves the queue before the online check, so a request for a player who
            // has gone offline is dropped rather than kept.
            toSync.remove(id);
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) continue;
            // The tick is recorded only when a packet is actually sent, so offline players never
            // hold a slot in lastSync.
            lastSync.put(id, now);
            syncNow(p);
        }
    }

    /** Marque ceux qui peuvent capter ce couple (contacts, échanges, groupe). */
    static void syncAround(ServerPlayer p) {
        var book = ContactBook.get(p.server);
        var store = MessageStore.get(p.server);
        var groups = GroupStore.get(p.server);
        // Only online players are queued, because offline ones get a full syncNow at onLogin
        // anyway.
        for (var other : p.server.getPlayerList().getPlayers()) {
            if (other == p) continue;
            var a = other.getUUID();
            var b = p.getUUID();
            // The tests use the other player's point of view: their contact book, a conversation
            // between the two, or a shared group.
            if (book.has(a, b) || store.hasConversation(a, b) || groups.together(a, b)) {
                sync(other);
            }
        }
    }

    // ---- Contacts -----------------------------------------------------------

    /** Identité de numéro fixe, créée au premier besoin. */
    public static PhoneDirectory.Entry entryOf(ServerPlayer p) {
        // Assigns a number the first time a player is seen, using the player's random source, and
        // returns the existing entry after that; onLogin relies on this to create the number
        // early.
        return PhoneDirectory.get(p.server).getOrAssign(
                p.getUUID(), p.getGameProfile().getName(), p.getRandom());
    }

    /** État complet envoyé au client : contacts, conversations, photos voulues, groupes. */
    public static void syncNow(ServerPlayer p) {
        // Tenu par un brouilleur : rien n'est envoyé.
        if (Jammers.holds(p)) return;
        MinecraftServer server = p.server;
        PhoneDirectory dir = PhoneDirectory.get(server);
        // Called before building any list, so even a new player receives a number in the
        // PhoneState.
        PhoneDirectory.Entry me = entryOf(p);

        // Collects saved contacts first. Non-contact conversation partners are appended later,
        // after the sort, so they always follow the sorted saved contacts.
        List<Packets.Contact> contacts = new ArrayList<>();
        ContactBook book = ContactBook.get(server);
        // Joueurs bloqués par ce joueur.
        Set<UUID> blockedIds = Moderation.get(server).blockedBy(p.getUUID());
        // Blocked ids are filtered out here and sent separately in the blocked list instead. Ids
        // with no directory entry are skipped silently by ifPresent.
        for (UUID id : book.of(p.getUUID())) {
            if (blockedIds.contains(id)) continue; // masqués : voir "Bloqués"
            // The online flag is read from the live player list, and the final true marks the
            // entry as saved.
            dir.byUuid(id).ifPresent(e -> contacts.add(new Packets.Contact(
                    e.uuid(), e.name(), e.number(),
                    server.getPlayerList().getPlayer(e.uuid()) != null, true)));
        }
        // Ordre des contacts : en ligne d'abord, puis alphabétique.
        contacts.sort((a, b) -> a.online() != b.online()
                ? (a.online() ? -1 : 1)
                : a.name().compareToIgnoreCase(b.name()));

        // Aperçus de conversations ; les non-contacts apparaissent sous leur
        // numéro.
        MessageStore store = MessageStore.get(server);
        // Summaries past MAX_SYNCED are dropped. Group conversations are added afterwards without
        // this cap.
        List<Packets.Conv> convs = new ArrayList<>();
        for (MessageStore.Summary s : store.summaries(p.getUUID())) {
            if (convs.size() >= MAX_SYNCED) break;
            convs.add(new Packets.Conv(s.other(), s.lastText(), s.lastTime(), s.unread()));
            // A partner who is neither saved nor blocked is sent with the number in both the name
            // and number fields, marked offline and unsaved, so the viewer never learns the name.
            if (!book.has(p.getUUID(), s.other())
                    && !blockedIds.contains(s.other())) {
                dir.byUuid(s.other()).ifPresent(e -> contacts.add(new Packets.Contact(
                        e.uuid(), e.number(), e.number(), false, false)));
            }
        }
        // Bloqués : nom si enregistré, sinon numéro.
        List<Packets.Contact> blocked = new ArrayList<>();
        // The blocked list shows the name only when the id is also in the viewer's contact book,
        // which keeps a blocked stranger shown by number alone.
        for (UUID id : blockedIds) {
            boolean saved = book.has(p.getUUID(), id);
            dir.byUuid(id).ifPresent(e -> blocked.add(new Packets.Contact(
                    e.uuid(), saved ? e.name() : e.number(), e.number(), false, saved)));
        }

        // Conversations de groupe, tri du plus récent ; demandes de contact reçues.
        convs.addAll(GroupService.convsOf(p));
        // The newest conversation comes first, with direct and group conversations mixed in one
        // order by time.
        convs.sort(Comparator.<Packets.Conv>comparingLong(Packets.Conv::time).reversed());
        List<Packets.Contact> requests = new ArrayList<>();
        // Incoming contact requests from blocked players are hidden but not deleted.
        for (UUID id : book.requestsTo(p.getUUID())) {
            if (blockedIds.contains(id)) continue;
            dir.byUuid(id).ifPresent(e -> requests.add(new Packets.Contact(
                    e.uuid(), e.name(), e.number(), false, true)));
        }
        // One packet carries the whole phone screen, along with the flags for calls and for the
        // Camera and Exposure integrations, so the client can replace its state in one step.
        PacketDistributor.sendToPlayer(p, new Packets.PhoneState(
                p.getUUID(), me.number(), me.name(), contacts, convs, wantedPhotos(p),
                CallService.available(), SyvaLio.isCameraLoaded(),
                SyvaLio.isExposureLoaded(), blocked, requests,
                GroupService.groupsOf(p), GroupService.invitesOf(p)));
        // Call state is sent as a second packet right after, so any sync also refreshes the call
        // screen.
        PacketDistributor.sendToPlayer(p, CallService.stateFor(p));
    }

    /** Notification sous la forme d'une clé de traduction + arguments. */
    public static void notice(ServerPlayer p, String key, Object... args) {
        // Each argument becomes a string through String.valueOf, so a null argument arrives as the
        // text null rather than failing.
        List<String> a = new ArrayList<>();
        // The key gets the syvalio. prefix, so callers pass keys such as notice.too_far.
        for (Object o : args) a.add(String.valueOf(o));
        PacketDistributor.sendToPlayer(p,
                new Packets.Notice("syvalio." + key, a));
    }

    // ---- Helpers de résolution ----------------------------------------------

    static String numberOf(MinecraftServer server, UUID uuid) {
        // An unknown UUID gives ? instead of failing.
        return PhoneDirectory.get(server).byUuid(uuid)
                .map(PhoneDirectory.Entry::number).orElse("?");
    }

    /** Nom affiché : le nom pour soi-même ou un contact, sinon le numéro. */
    static String nameFor(MinecraftServer server, UUID viewer, UUID target) {
        // Only the viewer's own book is checked, so if B saved A but A did not save B, A sees B by
        // number.
        if (viewer.equals(target) || ContactBook.get(server).has(viewer, target)) {
            return PhoneDirectory.get(server).byUuid(target)
                    .map(PhoneDirectory.Entry::name).orElse("?");
        }
        return numberOf(server, target);
    }

    /** Lien existant : contact enregistré ou conversation. */
    static boolean knows(ServerPlayer p, UUID other) {
        // A saved contact in p's book or any existing conversation counts. sendMessage uses this
        // to refuse messages addressed by UUID to a stranger.
        return ContactBook.get(p.server).has(p.getUUID(), other)
                || MessageStore.get(p.server).hasConversation(p.getUUID(), other);
    }

    // ---- Opérations (réseau) -------------------------------------------------

    /** Ajoute un contact par numéro : résolution puis consentement mutuel. */
    public static void addContact(ServerPlayer p, String number) {
        // The rate check comes after the tablet and jamming checks, so a refused attempt does not
        // start a cooldown.
        if (!hasTablet(p) || Jammers.refuse(p)) return;
        if (!rateOk(lastContact, p, CONTACT_INTERVAL_MS)) return;
        // The number is looked up as given, and a miss reports the unknown number back to the
        // sender.
        PhoneDirectory.Entry e = PhoneDirectory.get(p.server).byNumber(number).orElse(null);
        if (e == null) {
            notice(p, "notice.unknown_number", number);
        } else if (e.uuid().equals(p.getUUID())) {
            notice(p, "notice.own_number");
        } else if (Moderation.get(p.server).blocks(p.getUUID(), e.uuid())) {
            notice(p, "notice.blocked_unblock_first");
        } else if (ContactBook.get(p.server).has(p.getUUID(), e.uuid())) {
            notice(p, "notice.contact_exists", e.name());
        } else if (ContactBook.get(p.server).requestsTo(p.getUUID()).contains(e.uuid())) {
            // Il m'avait demandé : l'ajout vaut acceptation (un seul tap).
            answerContact(p, e.uuid(), true);
        } else {
            // The sender gets the same notice whether or not the target has blocked them, so a
            // block cannot be detected from this reply.
            notice(p, "notice.contact_asked", e.number());
            // Si la cible m'a bloqué, la demande n'est pas transmise.
            if (!Moderation.get(p.server).blocks(e.uuid(), p.getUUID())
                    && ContactBook.get(p.server).request(p.getUUID(), e.uuid())) {
                // The target is told only when request returns true, so sending the same request
                // again does not notify the target a second time.
                ServerPlayer other = p.server.getPlayerList().getPlayer(e.uuid());
                if (other != null) {
                    sync(other);
                    if (!Jammers.holds(other)) {
                        notice(other, "notice.contact_request",
                                entryOf(p).name(), entryOf(p).number());
                    }
                }
            }
        }
        // The sender is synced after every outcome, including the notice-only ones.
        sync(p);
    }

    /** Réponse à une demande reçue : acceptée ou déclinée. */
    public static void answerContact(ServerPlayer p, UUID other, boolean accept) {
        if (!hasTablet(p) || Jammers.refuse(p)) return;
        ContactBook book = ContactBook.get(p.server);
        // Requires a pending request from other to p. Without one the method returns before
        // syncing, so a stale or forged answer changes nothing.
        if (!book.dropRequest(other, p.getUUID())) return; // plus rien en attente
        // Removes any crossed request in the other direction so it does not stay visible after the
        // answer.
        book.dropRequest(p.getUUID(), other); // la demande inverse, s'il y en avait une
        // A block in either direction silently turns an acceptance into a decline. The request is
        // already dropped, so no contact is added.
        if (accept && !Moderation.get(p.server).apart(p.getUUID(), other)) {
            // Both directions are written, which makes an accepted request symmetric, unlike
            // giveNumber.
            book.add(p.getUUID(), other);
            book.add(other, p.getUUID());
            notice(p, "notice.contact_added", nameFor(p.server, p.getUUID(), other));
            ServerPlayer o = p.server.getPlayerList().getPlayer(other);
            if (o != null) {
                if (!Jammers.holds(o))
                    notice(o, "notice.contact_accepted", entryOf(p).name());
                sync(o);
            }
        }
        sync(p);
    }

    /**
     * Removes only p's side of the link. The other player keeps p as a contact, and no tablet is
     * needed to do this.
     */
    public static void removeContact(ServerPlayer p, UUID other) {
        // Only the jamming check applies here; there is no tablet or rate check.
        if (Jammers.refuse(p)) return;
        ContactBook.get(p.server).remove(p.getUUID(), other);
        sync(p);
    }

    /**
     * Donne son numéro à un joueur proche (même dimension, GIVE_RANGE) ayant
     * une tablette : il m'ajoute à ses contacts, dans un seul sens.
     */
    public static void giveNumber(ServerPlayer p, UUID to) {
        if (!hasTablet(p) || to.equals(p.getUUID()) || Jammers.refuse(p)) return;
        ServerPlayer other = p.server.getPlayerList().getPlayer(to);
        // Compares squared distances to avoid a square root. With range 16 the limit is 256, so a
        // player 15 blocks away (225) passes and one 17 blocks away (289) is too far. Being in
        // another level fails the same way.
        if (other == null || other.level() != p.level()
                || other.distanceToSqr(p) > GIVE_RANGE * GIVE_RANGE) {
            notice(p, "notice.too_far");
            return;
        }
        if (!hasTablet(other)) {
            notice(p, "notice.no_tablet", other.getGameProfile().getName());
            return;
        }
        if (Jammers.isJammed(other)) {
            notice(p, "notice.other_jammed", other.getGameProfile().getName());
            return;
        }
        // The cooldown is checked after the range, tablet and jamming checks, so a failed attempt
        // does not use it up.
        if (!rateOk(lastContact, p, CONTACT_INTERVAL_MS)) return;
        // Blocage dans un sens ou dans l'autre : échec générique.
        if (Moderation.get(p.server).apart(p.getUUID(), to)) {
            notice(p, "notice.give_failed", other.getGameProfile().getName());
            return;
        }
        PhoneDirectory.Entry me = entryOf(p);
        // Only the receiver gains p as a contact. They are notified and synced only when add
        // reports a new entry, while p is told the number was given in every case.
        if (ContactBook.get(p.server).add(to, p.getUUID())) {
            notice(other, "notice.number_received", me.name(), me.number());
            sync(other);
        }
        notice(p, "notice.number_given", other.getGameProfile().getName());
    }

    // ---- Messagerie ----------------------------------------------------------

    private static final Map<UUID, Long> lastSend = new HashMap<>();
    /**
     * Time of the last photo taken or imported, in wall-clock milliseconds.
     */
    private static final Map<UUID, Long> lastPhoto = new HashMap<>();
    /**
     * Time of the last print, kept apart from lastPhoto so printing and capturing each have their
     * own cooldown.
     */
    private static final Map<UUID, Long> lastPrint = new HashMap<>();
    private static final Map<UUID, Long> lastContact = new HashMap<>();
    /** Les demandes de photo ont leur propre cadence. */
    private static final Map<UUID, Long> lastRequest = new HashMap<>();

    /** Tablette requise ; la recherche vit dans {@link Tablets}. */
    static boolean hasTablet(ServerPlayer p) {
        // Checks for a tablet anywhere that Tablets.find searches, not only in the hand.
        return !Tablets.find(p).isEmpty();
    }

    /**
     * A fixed-window cooldown. The time is stored only when the action is allowed, so refused
     * attempts do not push the window forward. For example, with an interval of 400, a last time
     * of 1000 and a current time of 1300, the gap is 300 and the call returns false. At 1400 the
     * call is allowed and 1400 is stored.
     */
    private static boolean rateOk(Map<UUID, Long> map, ServerPlayer p, long interval) {
        long now = System.currentTimeMillis();
        var last = map.get(p.getUUID());
        if (last != null && now - last < interval) return false;
        map.put(p.getUUID(), now);
        return true;
    }

    /** Ouvre une conversation : envoie le fil et marque comme lu. */
    public static void openThread(ServerPlayer p, UUID other) {
        // The open throttle is checked before the jamming check, so even jammed attempts use up
        // the open budget.
        if (!OPENS.allow(p.getUUID()) || Jammers.refuse(p)) return;
        // Un groupe s'ouvre par son id.
        var group = GroupStore.get(p.server).of(p.getUUID(), other);
        if (group != null) {
            GroupService.open(p, group);
            return;
        }
        // Fil direct : jusqu'à 100 messages.
        MessageStore store = MessageStore.get(p.server);
        // Marks the thread read before fetching and syncing it, so the sync right after shows the
        // new unread count.
        store.markRead(p.getUUID(), other);
        PacketDistributor.sendToPlayer(p,
                new Packets.ThreadData(other, store.thread(p.getUUID(), other, 100)));
        sync(p); // met à jour les non-lus
    }

    /** Envoi d'un message direct ou de groupe ; le texte est nettoyé. */
    public static void sendMessage(ServerPlayer p, Packets.SendMessage msg) {
        if (!hasTablet(p) || Jammers.refuse(p)) return;
        MinecraftServer server = p.server;
        PhoneDirectory dir = PhoneDirectory.get(server);
        UUID target = msg.to();
        // Un groupe s'adresse par son id ; sinon, message direct.
        var group = GroupStore.get(server).of(p.getUUID(), target);
        if (group != null) {
            String text = MessageStore.clean(msg.text());
            // A null photo is treated as no photo.
            String photo = msg.photo() == null ? "" : msg.photo();
            if (!photo.isEmpty() && !PhotoStore.isValidId(photo)) {
                notice(p, "notice.photo_missing");
            } else if (!text.isEmpty() || !photo.isEmpty()) {
                if (!rateOk(lastSend, p, MESSAGE_INTERVAL_MS)) {
                    notice(p, "notice.slow_down");
                } else {
                    GroupService.message(p, group, text, photo);
                }
            }
            return;
        }
        // With no UUID, the recipient is found by number. This is the only way to write to someone
        // who is not yet known.
        if (target == null) {
            target = dir.byNumber(msg.number()).map(PhoneDirectory.Entry::uuid).orElse(null);
            if (target == null) {
                notice(p, "notice.unknown_number", msg.number());
                return;
            }
        }
        // Destinataire invalide : soi-même, inconnu, ou sans lien alors
        // qu'adressé par UUID.
        if (target.equals(p.getUUID()) || dir.byUuid(target).isEmpty()
                || (msg.to() != null && !knows(p, target))) {
            notice(p, "notice.bad_recipient");
            return;
        }
        // Blocage : dans un sens ou dans l'autre, rien ne part.
        Moderation mod = Moderation.get(server);
        // A block by p itself gets an explicit notice, because p can remove it.
        if (mod.blocks(p.getUUID(), target)) {
            notice(p, "notice.blocked_write");
            return;
        }
        // The sender is not told they were blocked, only that the message was not delivered.
        if (mod.blocks(target, p.getUUID())) {
            // La cible m'a bloqué : échec sobre.
            notice(p, "notice.not_delivered");
            return;
        }
        String text = MessageStore.clean(msg.text());
        String photo = msg.photo() == null ? "" : msg.photo();
        MessageStore store = MessageStore.get(server);
        // The photo id format is checked before anything is stored. An empty text with no photo
        // returns quietly, without starting the cooldown.
        if (!photo.isEmpty() && !PhotoStore.isValidId(photo)) {
            notice(p, "notice.photo_missing");
            return;
        }
        if (text.isEmpty() && photo.isEmpty()) return;
        if (!rateOk(lastSend, p, MESSAGE_INTERVAL_MS)) {
            notice(p, "notice.slow_down");
            return;
        }
        long now = System.currentTimeMillis();
        // The message is stored before any delivery, so a recipient who is offline or jammed finds
        // it at their next sync.
        Packets.Msg m = store.add(p.getUUID(), target, text, photo, now);
        // Aperçu local avec le nom connu du côté émetteur.
        PacketDistributor.sendToPlayer(p,
                new Packets.NewMessage(m, entryOf(p).name(), ""));
        // Livraison immédiate si la cible est en ligne.
        ServerPlayer other = server.getPlayerList().getPlayer(target);
        if (other != null) {
            // The sender's name is resolved from the recipient's point of view, so a sender the
            // recipient has not saved appears by number.
            var out = new Packets.NewMessage(m, nameFor(server, target, p.getUUID()), "");
            // Cible tenue par un brouilleur : le message est retenu.
            if (Jammers.holds(other)) {
                // While the recipient is held by a jammer, the packet is handed to Jammers and no
                // sync is queued for them.
                Jammers.hold(other, out);
            } else {
                PacketDistributor.sendToPlayer(other, out);
                sync(other); // nouveau message : badge et aperçu à jour
            }
        }
        sync(p);
    }

    // ---- Photos (à la demande) ---------------------------------------------

    /** Relais des morceaux de photo entre joueurs. */
    private static final PhotoRelay relay = new PhotoRelay();

    /** Photos que le client peut demander : anciennes stockées, ou reçues d'un expéditeur joignable. */
    private static List<String> wantedPhotos(ServerPlayer p) {
        // Builds the ids the client may request. Legacy ids come first, and the LinkedHashSet
        // removes duplicates while keeping that order.
        MessageStore store = MessageStore.get(p.server);
        Set<String> out = new LinkedHashSet<>();
        for (String id : store.photosOf(p.getUUID())) {
            // Anciennes photos stockées côté serveur.
            if (PhotoStore.isLegacy(p.server, id)) out.add(id);
        }
        // Group photos are merged into the direct-message map, so one id sent both ways pools its
        // senders.
        Map<String, Set<UUID>> received = store.receivedPhotos(p.getUUID());
        GroupStore.get(p.server).receivedPhotos(p.getUUID())
                .forEach((id, who) -> received.computeIfAbsent(id, k -> new LinkedHashSet<>())
                        .addAll(who));
        // An id is offered only if some sender is online and not jammed right now, because
        // transfers go from that sender's client.
        received.forEach((id, senders) -> {
            // Au moins un expéditeur joignable.
            if (senders.stream().anyMatch(
                    s -> reachable(p.server.getPlayerList().getPlayer(s)))) {
                out.add(id);
            }
        });
        // Borne dure : au-delà de MAX_WANTED, le reste tombe.
        List<String> list = new ArrayList<>(out);
        // Keeps the first 200 in insertion order, so legacy photos are kept before relayed ones.
        // For example, 250 ids give the first 200.
        return list.size() > MAX_WANTED ? new ArrayList<>(list.subList(0, MAX_WANTED)) : list;
    }

    /** Photo prise : le client envoie son identifiant, le serveur l'accuse. */
    public static void takePhoto(ServerPlayer p, String id) {
        // The server only validates and acknowledges the id; no image data passes through here.
        if (!hasTablet(p)) return;
        if (!PhotoStore.isValidId(id)) return;
        if (!rateOk(lastPhoto, p, PHOTO_INTERVAL_MS)) {
            notice(p, "notice.photo_wait");
            return;
        }
        PacketDistributor.sendToPlayer(p, new Packets.PhotoStored(id));
    }

    /** Consomme une feuille de papier de l'inventaire ; vrai si trouvée. */
    private static boolean consumePaper(ServerPlayer p, boolean cameraOnly) {
        // Removes one item from the first matching slot. hasPaper checks the same two kinds, so a
        // call made after hasPaper returned true finds paper.
        Inventory inv = p.getInventory();
        // Deux passes : le papier caméra d'abord, le papier commun ensuite.
        for (int pass = 0; pass < (cameraOnly ? 1 : 2); pass++) {
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                if (s.isEmpty()) continue;
                boolean match = pass == 0 ? s.is(CAMERA_PAPER) : s.is(Items.PAPER);
                if (match) {
                    s.shrink(1);
                    return true;
                }
            }
        }
        return false;
    }

    /** Demande d'une photo : ancienne copie serveur, sinon relais depuis un expéditeur joignable. */
    public static void requestPhoto(ServerPlayer p, String id) {
        // Requests have no tablet check, only the id format check and the 200 ms cooldown.
        if (!PhotoStore.isValidId(id)) return;
        if (!rateOk(lastRequest, p, REQUEST_INTERVAL_MS)) return;
        if (Jammers.isJammed(p)) {
            PacketDistributor.sendToPlayer(p,
                    new Packets.PhotoUnavailable(id, "syvalio.photo.no_network"));
            return;
        }
        MessageStore store = MessageStore.get(p.server);
        // Ancienne photo stockée côté serveur : envoyée directement.
        if (PhotoStore.isLegacy(p.server, id) && store.canSee(p.getUUID(), id)) {
            Optional<byte[]> old = PhotoStore.load(p.server, id);
            if (old.isPresent()) {
                PacketDistributor.sendToPlayer(p, new Packets.PhotoData(id, old.get(), false));
                return;
            }
        }
        // Sources possibles : expéditeurs des messages directs...
        Set<UUID> senders = store.sendersOf(p.getUUID(), id);
        // ... et membres de groupe qui me l'ont envoyée.
        senders.addAll(GroupStore.get(p.server).receivedPhotos(p.getUUID())
                .getOrDefault(id, Set.of()));
        // Aucun transfert avec un joueur bloqué dans un sens ou l'autre.
        senders.removeIf(s -> Moderation.get(p.server).apart(p.getUUID(), s));
        // Only the first reachable sender is tried; the method returns after it whether
        // relay.begin succeeds or not.
        for (UUID s : senders) {
            ServerPlayer source = p.server.getPlayerList().getPlayer(s);
            if (!reachable(source)) continue;
            // begin returns false when a transfer for this requester, source and id is already
            // active, so a repeated request does not ask the source twice.
            if (relay.begin(p.getUUID(), s, id, System.currentTimeMillis())) {
                // Demande à la source d'envoyer la photo.
                PacketDistributor.sendToPlayer(source, new Packets.PhotoWanted(p.getUUID(), id));
            } else {
                // Transfert déjà en cours : patienter.
                PacketDistributor.sendToPlayer(p,
                        new Packets.PhotoUnavailable(id, "syvalio.photo.waiting"));
            }
            return;
        }
        // With no candidates left the photo is not_found. If candidates exist but none is
        // reachable, the answer is sender_offline.
        PacketDistributor.sendToPlayer(p, new Packets.PhotoUnavailable(id,
                senders.isEmpty() ? "syvalio.photo.not_found"
                        : "syvalio.photo.sender_offline"));
    }

    /** Joignable : en ligne et non brouillé. */
    static boolean reachable(ServerPlayer p) {
        // A null player counts as unreachable, so callers can pass the result of getPlayer
        // straight in.
        return p != null && !Jammers.isJammed(p);
    }

    public static void photoChunk(ServerPlayer p, Packets.PhotoChunk c) {
        // The receiver is taken from the chunk itself, and relay.accept is what checks it against
        // a pending request.
        ServerPlayer to = p.server.getPlayerList().getPlayer(c.to());
        if (to == null) return; // parti entre-temps : on jette.
        // Brouillé d'un côté ou de l'autre : le transfert est annulé.
        if (Jammers.holds(p) || Jammers.holds(to)) {
            relay.cancel(p.getUUID(), c.to(), c.id());
            return;
        }
        // Le relais vérifie la demande et les tailles maximales (PNG, GIF).
        if (relay.accept(p.getUUID(), c.to(), c.id(), c.index(), c.total(), c.data(),
                System.currentTimeMillis(), PocketConfig.maxPhotoBytes(),
                PocketConfig.maxGifBytes())) {
            // A chunk reaches the receiver only if the relay accepts it, with its index, total and
            // size checked against the configured PNG and GIF limits.
            PacketDistributor.sendToPlayer(to,
                    new Packets.PhotoPart(c.id(), c.index(), c.total(), c.data()));
        }
    }

    /**
     * Called when the source reports that it no longer has the photo.
     */
    public static void photoGone(ServerPlayer p, UUID to, String id) {
        // Sans transfert en cours, rien à signaler.
        if (!relay.cancel(p.getUUID(), to, id)) return;
        ServerPlayer other = p.server.getPlayerList().getPlayer(to);
        if (other != null) {
            PacketDistributor.sendToPlayer(other,
                    new Packets.PhotoUnavailable(id, "syvalio.photo.gone"));
        }
    }

    /** Importe une photo du mod Camera depuis un slot de l'inventaire. */
    public static void importCameraPhoto(ServerPlayer p, int slot) {
        if (!hasTablet(p)) return;
        if (!SyvaLio.isCameraLoaded()) {
            notice(p, "notice.camera_missing");
            return;
        }
        // The slot index comes from the client, so it is bounds-checked before getItem.
        if (slot < 0 || slot >= p.getInventory().getContainerSize()) return;
        ItemStack stack = p.getInventory().getItem(slot);
        if (!CameraCompat.isCameraPhoto(stack)) {
            notice(p, "notice.not_a_photo");
            return;
        }
        if (!rateOk(lastPhoto, p, PHOTO_INTERVAL_MS)) {
            notice(p, "notice.import_wait");
            return;
        }
        // A copy is used so the worker thread never reads the live inventory stack, which the game
        // thread may change meanwhile.
        ItemStack copy = stack.copy();
        // Le décodage d'image se fait hors du thread de jeu.
        PHOTOS.execute(() -> {
            try {
                byte[] png = PhotoStore.sanitize(CameraCompat.loadAsPng(p, copy));
                // The photo id is derived from the sanitized bytes with PhotoCodec.idOf, and the
                // final true marks this data as an import.
                p.server.execute(() -> PacketDistributor.sendToPlayer(p,
                        new Packets.PhotoData(PhotoCodec.idOf(png), png, true)));
            } catch (IOException | RuntimeException | LinkageError e) {
                p.server.execute(() -> notice(p, "notice.import_failed", String.valueOf(e.getMessage())));
            }
        });
    }

    /** Thread démon pour le traitement des images, hors du tick. */
    private static final ExecutorService PHOTOS =
            Executors.newSingleThreadExecutor(
                    r -> {
                        // A single thread runs image jobs one at a time in the order submitted.
                        // Being a daemon thread, it does not keep the JVM running at shutdown.
                        Thread t = new Thread(r, "Pocket Link photos");
                        t.setDaemon(true);
                        return t;
                    });

    /** Morceau d'une impression venue de l'appareil : assemblage puis impression. */
    public static void printChunk(ServerPlayer p, Packets.PrintChunk c) {
        if (!hasTablet(p) || !canPrint(c.kind())) return;
        // acceptChunk returns null until every chunk of the upload has arrived. Printing starts
        // only once the full byte array is there.
        byte[] done = PhotoStore.acceptChunk(p.getUUID(), c.id(), c.index(), c.total(), c.data());
        if (done != null) printPhoto(p, done, c.kind());
    }

    /** Le moteur d'impression du type demandé (1 : Camera, 0 : Exposure) est-il présent ? */
    private static boolean canPrint(int kind) {
        // Only kinds 1 and 0 are accepted. Any other value, such as 2, returns false, and the
        // chunk is ignored.
        return kind == Packets.PRINT_CAMERA
                ? SyvaLio.isCameraLoaded()
                : kind == Packets.PRINT_EXPOSURE && SyvaLio.isExposureLoaded();
    }

    /**
     * Checks run in order: integration present, then paper (unless in creative), then cooldown. A
     * player without paper is told so without starting the cooldown.
     */
    public static void printPhoto(ServerPlayer p, byte[] photo, int kind) {
        if (!hasTablet(p)) return;
        boolean camera = kind == Packets.PRINT_CAMERA;
        if (!canPrint(kind)) {
            notice(p, camera ? "notice.camera_missing_server"
                    : "notice.exposure_missing_server");
            return;
        }
        // Création : on imprime sans papier ; du papier correspondant est
        // consommé sinon.
        boolean free = p.getAbilities().instabuild;
        if (!free && !hasPaper(p, camera)) {
            notice(p, "notice.need_paper");
            return;
        }
        if (!rateOk(lastPrint, p, PHOTO_INTERVAL_MS)) {
            notice(p, "notice.print_wait");
            return;
        }
        // Le décodage image ne part jamais sur le thread principal ; SEULE la
        // mutation d'inventaire y revient via p.server.execute.
        PHOTOS.execute(() -> {
            try {
                byte[] png = PhotoStore.sanitize(photo);
                // L'objet est préparé ici, puis remis sur le thread principal.
                Supplier<ItemStack> ready = camera
                        ? CameraCompat.print(p, png)
                        : ExposureCompat.print(p, PhotoCodec.idOf(png), png);
                p.server.execute(() -> handOver(p, ready, camera));
            } catch (IOException e) {
                // I/O failures show the exception message to the player. Runtime and linkage
                // errors go to incompatible, which logs them.
                p.server.execute(() -> notice(p, "notice.print_failed", e.getMessage()));
            } catch (RuntimeException | LinkageError e) {
                // Incompatibilité de version d'un mod : journalisée et signalée.
                p.server.execute(() -> incompatible(p, camera, e));
            }
        });
    }

    private static void handOver(ServerPlayer p, Supplier<ItemStack> ready, boolean camera) {
        // Stops if the player disconnected, or if the player list now holds a different object for
        // that UUID, so the item is never given to a player object that has gone stale.
        if (p.hasDisconnected() || p.server.getPlayerList().getPlayer(p.getUUID()) != p) return;
        // Re-vérifie le papier : il a pu disparaître pendant la préparation.
        boolean free = p.getAbilities().instabuild;
        // The paper check is repeated because paper may have been used or dropped while the worker
        // was busy.
        if (!free && !hasPaper(p, camera)) {
            notice(p, "notice.need_paper");
            return;
        }
        ItemStack photograph;
        try {
            // Any failure in building the item is caught here, before paper is consumed, so a
            // failed print costs nothing.
            photograph = ready.get();
        } catch (RuntimeException | LinkageError e) {
            incompatible(p, camera, e);
            return;
        }
        // Paper is consumed only after the item exists, using the same camera-only rule as the
        // check above.
        if (!free) consumePaper(p, camera);
        // If the inventory is full, the print is dropped at the player instead of being lost.
        if (!p.getInventory().add(photograph)) p.drop(photograph, false);
        notice(p, "notice.printed");
    }

    private static void incompatible(ServerPlayer p, boolean camera, Throwable e) {
        // The full stack trace is logged for the operator, while the player gets only a notice
        // naming which integration failed.
        SyvaLio.LOGGER.error("Impression impossible", e);
        notice(p, camera ? "notice.print_version_camera"
                : "notice.print_version_exposure");
    }

    private static boolean hasPaper(ServerPlayer p, boolean cameraOnly) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()
                    && (s.is(CAMERA_PAPER) || (!cameraOnly && s.is(Items.PAPER)))) {
                return true;
            }
        }
        return false;
    }

    // ---- Touches liées -------------------------------------------------------

    /** Touches actives d'un joueur et la liaison que chacune alimente. */
    static final class KeyState {
        /** Touches maintenues. */
        final Set<String> held = new LinkedHashSet<>();
        /** Touches à bascule actuellement allumées. */
        final Set<String> toggled = new LinkedHashSet<>();
        /** Dernière liaison émise par chaque touche. */
        final Map<String, Binding> bound = new HashMap<>();
    }

    /**
     * One KeyState per player with active keys. tick removes entries that have gone empty, and
     * logout or jamming removes them too.
     */
    private static final Map<UUID, KeyState> keys = new HashMap<>();

    /** La tablette du joueur, vide s'il n'en a pas. */
    public static ItemStack heldTablet(ServerPlayer p) {
        // Returns an empty stack rather than null when no tablet is found, so callers test
        // isEmpty.
        return Tablets.findTablet(p);
    }

    /** Les associations de la tablette, ou aucune. */
    public static TabletBindings bindingsOf(ItemStack tablet) {
        // A tablet with no bindings component gives TabletBindings.EMPTY.
        return tablet.getOrDefault(ModComponents.BINDINGS.get(), TabletBindings.EMPTY);
    }

    /**
     * Allume ou éteint la liaison d'une touche. Ignoré sans tablette ou sous
     * brouillage.
     */
    public static void typeKey(ServerPlayer p, String key, boolean pressed) {
        // Tablet and binding are read from the item on every event, so a key with no binding does
        // nothing.
        ItemStack tablet = heldTablet(p);
        if (tablet.isEmpty()) return;
        // A press has to pass Jammers.refuse, while a release is only dropped when the player is
        // jammed. A jammed player's held keys are switched off by tick instead.
        if (pressed ? Jammers.refuse(p) : Jammers.isJammed(p)) return;
        Binding b = bindingsOf(tablet).get(key);
        if (b == null) return;
        KeyState st = keys.computeIfAbsent(p.getUUID(), k -> new KeyState());
        // Recâblée sous une touche active : l'ancienne commande s'éteint
        // avant que la nouvelle ne parle.
        Binding previous = st.bound.get(key);
        // When a key now maps to a different binding while it is still on, the old binding is
        // switched off first and its held and toggled state is cleared. This way two commands are
        // never active for one key.
        if (previous != null && !previous.equals(b)
                && (st.held.contains(key) || st.toggled.contains(key))) {
            TypewriterService.emit(p.serverLevel(), p.blockPosition(),
                    p.getUUID(), List.of(previous), false);
            st.held.remove(key);
            st.toggled.remove(key);
        }
        st.bound.put(key, b);
        boolean on;
        if (b.toggle()) {
            // Bascule : seul l'appui compte, il allume ou éteint.
            if (!pressed) return;
            // A press on a key that is on removes it, and remove returns true, so on becomes
            // false. A press on a key that is off adds it, so on becomes true.
            on = st.toggled.contains(key) ? !st.toggled.remove(key) : st.toggled.add(key);
        } else {
            on = pressed;
            // Because held is a set, an auto-repeated press or a release without a press both
            // return before anything is emitted.
            if (pressed) {
                // Autorépétition et pressés parasites : aucun effet.
                if (!st.held.add(key)) return;
            } else if (!st.held.remove(key)) return;
        }
        // Only the changed binding is emitted here. tick re-emits every active binding four times
        // a second to keep them on.
        TypewriterService.emit(p.serverLevel(), p.blockPosition(),
                p.getUUID(), List.of(b), on);
        // Écho au client : état et libellé de la touche.
        PacketDistributor.sendToPlayer(p,
                new Packets.LinkEcho(key, on, b.label()));
    }

    /** Relâche toutes les touches du joueur, bascules comprises. */
    public static void releaseKeys(ServerPlayer p) {
        // The entry is removed before switching off, so a later tick cannot emit for it again.
        KeyState st = keys.remove(p.getUUID());
        if (st != null) emitOff(p, st);
    }

    /** Éteint la liaison de chaque touche active, maintenue ou basculée. */
    private static void emitOff(ServerPlayer p, KeyState st) {
        // Uses the bindings last recorded in bound rather than the tablet, so the right commands
        // are switched off even after the tablet has been removed; each key is echoed off to the
        // client so it is no longer lit.
        List<Binding> all = new ArrayList<>();
        for (String k : st.held) if (st.bound.get(k) != null) all.add(st.bound.get(k));
        for (String k : st.toggled) if (st.bound.get(k) != null) all.add(st.bound.get(k));
        TypewriterService.emit(p.serverLevel(), p.blockPosition(), p.getUUID(), all, false);
        for (Set<String> keys : List.of(st.held, st.toggled))
            for (String k : keys) if (st.bound.get(k) != null)
                PacketDistributor.sendToPlayer(p, new Packets.LinkEcho(k, false, st.bound.get(k).label()));
    }

    /** Coupe les transferts de photos en cours de ce joueur. */
    static void cutTransfers(ServerPlayer p) {
        // Same relay cleanup as the one in onLogout, available to other services without a full
        // logout.
        relay.forget(p.getUUID());
    }

    /**
     * Pose une association depuis les réglages. Sans tablette portée, rien
     * n'est écrit : les associations n'existent que sur un appareil.
     */
    public static void bindKey(ServerPlayer p, String key, Binding binding) {
        // Keys are validated before the tablet is looked up, so an invalid key gives no notice.
        if (!TabletBindings.isValidKey(key)) return;
        ItemStack tablet = heldTablet(p);
        if (tablet.isEmpty()) {
            notice(p, "notice.need_tablet_bind");
            return;
        }
        // Writes a new bindings value back onto the item, so the binding travels with that tablet.
        tablet.set(ModComponents.BINDINGS.get(), bindingsOf(tablet).with(key, binding));
    }

    /** Teinte la coque de la tablette ; -1 retire la teinte. */
    public static void setShell(ServerPlayer p, int color) {
        // Accepts only -1 or a 24-bit RGB value from 0 to 0xFFFFFF. Anything else, including a
        // colour with alpha bits set, is ignored.
        if (color < -1 || color > 0xFFFFFF) return;
        ItemStack tablet = Tablets.find(p);
        if (tablet.isEmpty()) {
            notice(p, "notice.need_tablet_shell");
            return;
        }
        if (color == -1) {
            tablet.remove(DataComponents.DYED_COLOR);
        } else {
            tablet.set(DataComponents.DYED_COLOR, new DyedItemColor(color, true));
        }
    }

    // ---- Cycle de vie --------------------------------------------------------

    /** Tick serveur : services, syncs en file, puis entretien des touches tous les 5 ticks. */
    public static void tick(MinecraftServer server) {
        // These services run every tick, before syncs are flushed, so state they change in this
        // tick is included in the same flush.
        Jammers.tick(server);
        StationService.tick(server);
        GarageService.tick(server);
        SubmarineService.tick(server);
        flushSyncs(server);
        // On the other four ticks out of five the method returns here, which also skips
        // CallService.tick at the end. Both run at 4 Hz.
        if (server.getTickCount() % 5 != 0) return; // 4 Hz, pas 20
        // An explicit iterator is used so entries can be removed during the loop without a
        // ConcurrentModificationException.
        var keyIt = keys.entrySet().iterator();
        while (keyIt.hasNext()) {
            var entry = keyIt.next();
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            KeyState st = entry.getValue();
            // Joueur parti, sans tablette ou sans touche active : l'entrée disparaît.
            if (p == null || heldTablet(p).isEmpty()
                    || (st.held.isEmpty() && st.toggled.isEmpty())) {
                // No off signal is sent here, unlike the jammed case below.
                keyIt.remove();
                continue;
            }
            // Brouillé : tout s'éteint.
            if (Jammers.isJammed(p)) {
                // The entry is removed before emitOff, so the next tick starts with a clean state
                // for this player.
                keyIt.remove();
                emitOff(p, st);
                continue;
            }
            // Liaisons relues à chaque passage.
            TabletBindings bindings = bindingsOf(heldTablet(p));
            List<Binding> active = new ArrayList<>();
            for (String k : st.held) if (bindings.get(k) != null) active.add(bindings.get(k));
            for (String k : st.toggled) if (bindings.get(k) != null) active.add(bindings.get(k));
            // Maintien des touches encore actives.
            TypewriterService.emit(p.serverLevel(), p.blockPosition(),
                    p.getUUID(), active, true);
        }
        CallService.tick(server);
    }

    /**
     * Order matters: entryOf creates the number, syncNow sends p their state, moderation data
     * follows, and syncAround queues everyone who can see p coming online.
     */
    public static void onLogin(ServerPlayer p) {
        entryOf(p); // le numéro existe dès la première ouverture
        syncNow(p);
        ModerationService.onLogin(p);
        // Prévient ceux qui me connaissent.
        syncAround(p);
    }

    /**
     * syncAround only queues syncs. They are sent on later ticks, by which time p is no longer in
     * the player list and appears offline.
     */
    public static void onLogout(ServerPlayer p) {
        StationService.onLogout(p);
        // Prévient ceux qui me connaissent.
        syncAround(p);
        // Caches par joueur.
        toSync.remove(p.getUUID());
        lastSync.remove(p.getUUID());
        REQUESTS.forget(p.getUUID());
        OPENS.forget(p.getUUID());
        GroupService.forget(p.getUUID());
        releaseKeys(p);
        // The call is hung up before the player's call data is forgotten.
        CallService.hangUp(p); // l'appel tombe net
        CallService.forget(p.getUUID());
        MusicRelay.stop(p);
        ModerationService.forget(p.getUUID());
        relay.forget(p.getUUID());
        Jammers.forget(p.getUUID());
        // Clears this player's partial uploads, so an unfinished print upload does not carry over
        // to the next session.
        PhotoStore.forget(p.getUUID());
        // Cadences d'envoi.
        lastSend.remove(p.getUUID());
        lastPhoto.remove(p.getUUID());
        lastPrint.remove(p.getUUID());
        lastContact.remove(p.getUUID());
        lastRequest.remove(p.getUUID());
    }

    /** Arrêt du serveur : on vide les tables (évite une croissance en mémoire). */
    public static void onServerStopped() {
        // These maps are static and outlive a single server in the same JVM, such as a
        // singleplayer world that is closed and reopened, so everything is cleared here.
        toSync.clear();
        lastSync.clear();
        REQUESTS.clear();
        OPENS.clear();
        GroupService.clear();
        // Key state is dropped without any off signal, because the levels are already gone when
        // the server has stopped.
        keys.clear();
        CallService.clear();
        ModerationService.clear();
        relay.clear();
        Jammers.clear();
        lastSend.clear();
        lastPhoto.clear();
        lastPrint.clear();
        lastContact.clear();
        lastRequest.clear();
        // Envois en cours : on nettoie à l'arrêt du serveur.
        PhotoStore.clearUploads();
    }
}
