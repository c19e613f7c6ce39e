/*
 * Jobs J12 to J17 run through the host: numbers and the /syvalio commands, sync, contacts, direct
 * and offline messages, groups, blocking and reports with the staff commands. Each test uses its
 * own players (prefix "pt") and sends the same payloads the Contacts and Messages apps send.
 */
package fr.syvalio.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvalio.client.ClientPhoneState;
import fr.syvalio.network.Packets;

import host.Start;
import host.TestGame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/**
 * Drives the one shared host from TestGame with typed lines: "as NAME" picks which player the next
 * commands and payloads come from, send() posts a payload as the phone apps do and then ticks, and
 * chat() records the chat lines the commands produce. Results are checked on both sides: in the
 * server stores (PhoneDirectory, ContactBook, MessageStore, GroupStore, Moderation) and in the
 * static ClientPhoneState that a "use" with the phone fills. Each store is also written with save
 * into a fresh CompoundTag and read back with load, so the test shows its state survives. The host
 * and ClientPhoneState are shared by all tests, so list checks filter by player id instead of
 * expecting empty lists.
 */
class PhoneTest {

    /** Chat lines sent to players while the commands run. */
    private static List<Component> chat(String... lines) throws Exception {
        List<Component> out = new ArrayList<>();
        // Entity.messageHook is static and shared, so the old hook is kept and put back in the
        // finally block; a command that throws would otherwise leave this capture on for every
        // later test.
        BiConsumer<Entity, Component> old = Entity.messageHook;
        Entity.messageHook = (e, c) -> out.add(c);
        try {
            TestGame.run(lines);
        } finally {
            Entity.messageHook = old;
        }
        return out;
    }

    /**
     * Each line gets a trailing newline, so lines "a" and "b" give "a\nb\n", and contains() checks
     * can match text within any one line.
     */
    private static String text(List<Component> lines) {
        StringBuilder b = new StringBuilder();
        for (Component c : lines) b.append(c.getString()).append('\n');
        return b.toString();
    }

    /** Whether a part of the line runs that command when clicked. */
    private static boolean clicks(Component c, String command) {
        // Only MutableComponent is searched: the line's own click event is checked first, then
        // each sibling recursively, so a clickable part nested at any depth is found.
        if (!(c instanceof MutableComponent m)) return false;
        ClickEvent e = m.getStyle().getClickEvent();
        if (e != null && e.getValue().equals(command)) return true;
        return m.getSiblings().stream().anyMatch(x -> clicks(x, command));
    }

    /**
     * Builds the name-based UUID of "OfflinePlayer:" plus the name; the tests compare it with the
     * ids the server holds for joined players, so it must be made the same way.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String number(String name) throws Exception {
        // orElseThrow fails with NoSuchElementException while the player has no number, so call
        // this only after players() has joined that player.
        return PhoneDirectory.get(server()).byUuid(id(name)).orElseThrow().number();
    }

    private static MinecraftServer server() throws Exception {
        return TestGame.get().server;
    }

    /** The local player (after "as NAME") sends a payload as its app does, then ticks. */
    private static void send(Object payload) throws Exception {
        // sendToServer takes a CustomPacketPayload, so any other object fails here with
        // ClassCastException; the two ticks that follow come before any assertion on the result.
        PacketDistributor.sendToServer((net.minecraft.network.protocol.common.custom.CustomPacketPayload) payload);
        TestGame.run("tick 2");
    }

    /** Players with a phone each, the first one an operator. */
    private static void players(String op, String... others) throws Exception {
        // The "op" word on the first join is the operator whose staff commands j12 and j17 check;
        // every player gets a phone so that "use" can open it.
        TestGame.run("join " + op + " op", "as " + op, "give syvalio:phone");
        for (String o : others) TestGame.run("join " + o, "as " + o, "give syvalio:phone");
        TestGame.run("tick 2");
    }

    @Test
    void j12NumberCommandsInBothLanguages() throws Exception {
        players("ptNa", "ptNb");
        String a = number("ptNa"), b = number("ptNb");
        assertTrue(PhoneDirectory.NUMBER_FORMAT.matcher(a).matches(), a);
        // English and French command names are mixed; the directory lookup gets the number with
        // its spaces removed, and "09 99 99 99" is one the test expects to match nobody.
        String op = text(chat("as ptNa", "cmd syvalio number", "cmd syvalio numero ptNb",
                "cmd syvalio directory " + b.replace(" ", ""), "cmd syvalio annuaire 09 99 99 99"));
        assertTrue(op.contains(a), op);
        assertTrue(op.contains("ptNb : " + b), op);
        // A found number is answered as "<number> → <name>", echoing the number as typed, here
        // without spaces.
        assertTrue(op.contains(b.replace(" ", "") + " \u2192 ptNb"), op);
        // The unknown number is echoed without an arrow, so no owner is shown.
        assertTrue(op.contains("09 99 99 99") && !op.contains("09 99 99 99 \u2192"), op);
        // A plain player has no access to others' numbers nor to the directory.
        String plain = text(chat("as ptNb", "cmd syvalio number ptNa", "cmd syvalio directory " + a));
        assertFalse(plain.contains(a), plain);
        // The number stays the player's and is kept in the saved directory.
        PhoneDirectory again = PhoneDirectory.load(PhoneDirectory.get(server()).save(new CompoundTag(), null), null);
        assertEquals(a, again.byUuid(id("ptNa")).orElseThrow().number());
        assertEquals(id("ptNb"), again.byNumber(b).orElseThrow().uuid());
    }

    @Test
    void j13OpeningThePhoneSyncsTheState() throws Exception {
        players("ptSa");
        // Cleared first, so the assertion below proves that opening the phone filled it.
        ClientPhoneState.number = "";
        // "use" with the phone given by players() opens it; ten ticks leave room for the sync to
        // reach ClientPhoneState.
        TestGame.run("as ptSa", "use", "tick 10");
        assertEquals(number("ptSa"), ClientPhoneState.number);
        assertEquals(id("ptSa"), ClientPhoneState.me);
    }

    @Test
    void j14ContactsRequestAcceptGiveRemove() throws Exception {
        players("ptCa", "ptCb", "ptCc");
        MinecraftServer s = server();
        ContactBook book = ContactBook.get(s);
        TestGame.run("as ptCa");
        // A malformed number finds nobody and asks nobody.
        send(new Packets.AddContact("06 12"));
        assertEquals("syvalio.notice.unknown_number", ClientPhoneState.lastNoticeKey);
        // Waits a real CONTACT_INTERVAL_MS between two contact actions of the same player; with
        // the second wait below, this test takes at least twice that long.
        Thread.sleep(PhoneService.CONTACT_INTERVAL_MS);
        send(new Packets.AddContact(number("ptCb")));
        // The request is stored for ptCb while ptCa does not yet have ptCb as a contact.
        assertTrue(book.requestsTo(id("ptCb")).contains(id("ptCa")));
        assertFalse(book.has(id("ptCa"), id("ptCb")));
        // ptCb opens the phone so its pending requests are synced; filtering by ptCa's id keeps
        // requests from other tests out of the count.
        TestGame.run("as ptCb", "use", "tick 6");
        assertEquals(1, ClientPhoneState.requests.stream().filter(c -> c.uuid().equals(id("ptCa"))).count());
        send(new Packets.AnswerContact(id("ptCa"), true));
        assertTrue(book.has(id("ptCa"), id("ptCb")) && book.has(id("ptCb"), id("ptCa")));
        assertTrue(book.requestsTo(id("ptCb")).isEmpty());
        // Giving one's number to a player nearby adds it on their side only.
        send(new Packets.GiveNumber(id("ptCc")));
        assertTrue(book.has(id("ptCc"), id("ptCb")) && !book.has(id("ptCb"), id("ptCc")));
        // ptCb moves to 40 64 0, which makes the next GiveNumber to ptCa fail with too_far.
        TestGame.run("move 40 64 0");
        Thread.sleep(PhoneService.CONTACT_INTERVAL_MS);
        send(new Packets.GiveNumber(id("ptCa")));
        assertEquals("syvalio.notice.too_far", ClientPhoneState.lastNoticeKey);
        // Removing is one-sided: ptCb drops ptCa while ptCa keeps ptCb.
        send(new Packets.RemoveContact(id("ptCa")));
        assertFalse(book.has(id("ptCb"), id("ptCa")));
        assertTrue(book.has(id("ptCa"), id("ptCb")));
        // The one-way entry that GiveNumber made for ptCc survives save and load.
        ContactBook again = ContactBook.load(book.save(new CompoundTag(), null), null);
        assertTrue(again.has(id("ptCc"), id("ptCb")));
    }

    @Test
    void j15MessagesReadMarksAndOfflineDelivery() throws Exception {
        players("ptMa", "ptMb");
        MinecraftServer s = server();
        // Contacts are set both ways straight in the book, skipping the request and answer steps.
        ContactBook.get(s).add(id("ptMa"), id("ptMb"));
        ContactBook.get(s).add(id("ptMb"), id("ptMa"));
        TestGame.run("as ptMb");
        // The text is stored trimmed, "  hello there\n" becoming "hello there"; the recipient is
        // given by id with an empty number.
        send(new Packets.SendMessage(id("ptMa"), "", "  hello there\n", ""));
        MessageStore store = MessageStore.get(s);
        assertEquals("hello there", store.thread(id("ptMa"), id("ptMb"), 10).get(0).text());
        TestGame.run("as ptMa", "use", "tick 6");
        assertEquals(1, ClientPhoneState.convs.stream().filter(c -> c.other().equals(id("ptMb"))).findFirst().orElseThrow().unread());
        // Opening the thread brings the unread count to 0 at the next sync and puts the messages
        // in ClientPhoneState.threads.
        send(new Packets.OpenThread(id("ptMb")));
        TestGame.run("tick 6");
        assertEquals(0, ClientPhoneState.convs.stream().filter(c -> c.other().equals(id("ptMb"))).findFirst().orElseThrow().unread());
        assertEquals("hello there", ClientPhoneState.threads.get(id("ptMb")).get(0).text());
        // To a player who is not online: kept, and found at their login. A stranger addressed
        // by id is refused.
        UUID dave = id("ptMdave");
        // ptMdave gets a number without ever joining, so it is offline and not a contact of ptMa.
        PhoneDirectory.get(s).getOrAssign(dave, "ptMdave", net.minecraft.util.RandomSource.create());
        Thread.sleep(PhoneService.MESSAGE_INTERVAL_MS);
        send(new Packets.SendMessage(dave, "", "nope", ""));
        assertEquals("syvalio.notice.bad_recipient", ClientPhoneState.lastNoticeKey);
        // The same recipient addressed by number, with a null id, is accepted and stored, though
        // ptMdave is offline and not a contact.
        send(new Packets.SendMessage(null, number("ptMdave"), "while you were away", ""));
        assertTrue(store.hasConversation(id("ptMa"), dave));
        // At ptMdave's first join and phone use, the kept message shows as one unread, with its
        // text as the last line.
        TestGame.run("join ptMdave", "as ptMdave", "give syvalio:phone", "use", "tick 6");
        Packets.Conv c = ClientPhoneState.convs.stream().filter(x -> x.other().equals(id("ptMa"))).findFirst().orElseThrow();
        assertEquals(1, c.unread());
        assertEquals("while you were away", c.last());
        // The unread count is part of what save writes, since the loaded store still gives 1 for
        // ptMdave.
        assertEquals(1, MessageStore.load(store.save(new CompoundTag(), null), null).summaries(dave).get(0).unread());
    }

    @Test
    void j16GroupsCreateAnswerPostRenameKickLeave() throws Exception {
        players("ptGa", "ptGb", "ptGc", "ptGd");
        MinecraftServer s = server();
        // One-way contacts from ptGa are enough here for ptGa to invite all three.
        for (String o : List.of("ptGb", "ptGc", "ptGd")) ContactBook.get(s).add(id("ptGa"), id(o));
        TestGame.run("as ptGa");
        send(new Packets.GroupCreate("Builders", List.of(id("ptGb"), id("ptGc"), id("ptGd"))));
        GroupStore groups = GroupStore.get(s);
        GroupStore.Group g = groups.of(id("ptGa")).stream().filter(x -> x.name().equals("Builders")).findFirst().orElseThrow();
        assertEquals(3, g.invites().size());
        TestGame.run("as ptGb");
        send(new Packets.GroupAnswer(g.id, true));
        TestGame.run("as ptGc");
        send(new Packets.GroupAnswer(g.id, true));
        TestGame.run("as ptGd");
        send(new Packets.GroupAnswer(g.id, false));
        // The owner plus the two who accepted make 3 members; the accepts and the decline together
        // empty the invites.
        assertEquals(3, g.members().size());
        assertTrue(g.invites().isEmpty());
        // Still acting as ptGd, who declined, so this post is not stored.
        send(new Packets.SendMessage(g.id, "", "not a member", ""));
        TestGame.run("as ptGc");
        send(new Packets.SendMessage(g.id, "", "hi all", ""));
        assertTrue(g.thread(id("ptGb"), java.util.Set.of(), 10).stream().anyMatch(m -> m.text().equals("hi all")));
        assertFalse(g.thread(id("ptGb"), java.util.Set.of(), 10).stream().anyMatch(m -> m.text().equals("not a member")));
        // Only the owner renames and kicks.
        send(new Packets.GroupRename(g.id, "Nope"));
        send(new Packets.GroupKick(g.id, id("ptGb")));
        assertEquals("Builders", g.name());
        TestGame.run("as ptGa");
        send(new Packets.GroupRename(g.id, "Crew"));
        send(new Packets.GroupKick(g.id, id("ptGb")));
        assertEquals("Crew", g.name());
        assertFalse(g.has(id("ptGb")));
        // The owner leaves: the group passes to the one left.
        send(new Packets.GroupLeave(g.id));
        assertEquals(id("ptGc"), groups.group(g.id).owner());
        GroupStore again = GroupStore.load(groups.save(new CompoundTag(), null), null);
        assertEquals("Crew", again.group(g.id).name());
        assertEquals(id("ptGc"), again.group(g.id).owner());
    }

    @Test
    void j17BlockReportAndStaffCommands() throws Exception {
        players("ptRa", "ptRb", "ptRc");
        MinecraftServer s = server();
        Moderation mod = Moderation.get(s);
        ContactBook.get(s).add(id("ptRa"), id("ptRb"));
        ContactBook.get(s).add(id("ptRb"), id("ptRa"));
        TestGame.run("as ptRa");
        // This message from ptRa is the one that later lets ptRb report ptRa.
        send(new Packets.SendMessage(id("ptRb"), "", "rude words", ""));
        // true blocks; the same packet with false unblocks below.
        send(new Packets.Block(id("ptRb"), true));
        assertTrue(mod.blocks(id("ptRa"), id("ptRb")));
        TestGame.run("as ptRb");
        // From the blocked side the sender gets not_delivered, and the message is kept out of the
        // pair's thread.
        send(new Packets.SendMessage(id("ptRa"), "", "let me in", ""));
        assertEquals("syvalio.notice.not_delivered", ClientPhoneState.lastNoticeKey);
        assertFalse(MessageStore.get(s).thread(id("ptRa"), id("ptRb"), 10).stream().anyMatch(m -> m.text().equals("let me in")));
        TestGame.run("as ptRa");
        send(new Packets.Block(id("ptRb"), false));
        assertFalse(mod.apart(id("ptRa"), id("ptRb")));
        // A report needs a message from the target in the thread.
        TestGame.run("as ptRb");
        // ptRc never wrote to ptRb, so there is nothing to report and no open report is made.
        send(new Packets.Report(id("ptRc"), "Spam"));
        assertEquals("syvalio.notice.report_nothing", ClientPhoneState.lastNoticeKey);
        assertFalse(mod.hasOpenReport(id("ptRb"), id("ptRc")));
        send(new Packets.Report(id("ptRa"), "Insultes"));
        Moderation.Report r = mod.reports(true).stream().filter(x -> x.reporter().equals(id("ptRb"))).findFirst().orElseThrow();
        // A plain player has no staff command; the operator lists, reads and closes.
        assertFalse(text(chat("as ptRb", "cmd syvalio reports")).contains("#" + r.id()));
        // In order: list, list all with "tous", open the report, close it with "traite", then try
        // to close it again with "done", which gives the "could not be closed" line.
        List<Component> staff = chat("as ptRa", "cmd syvalio reports", "cmd syvalio signalements tous",
                "cmd syvalio reports " + r.id(), "cmd syvalio signalements " + r.id() + " traite",
                "cmd syvalio reports " + r.id() + " done");
        String out = text(staff);
        // The view shows the reported message, and the [Read] and [Close] buttons have single
        // brackets only.
        assertTrue(out.contains("rude words") && out.contains("[Read]") && out.contains("[Close]") && !out.contains("[["), out);
        assertTrue(mod.report(r.id()).orElseThrow().closed());
        assertTrue(out.contains("#" + r.id() + " closed") && out.contains("could not be closed"), out);
        // The list line opens the report when clicked.
        assertTrue(staff.stream().anyMatch(c -> clicks(c, "/syvalio reports " + r.id())), out);
        Moderation again = Moderation.load(mod.save(new CompoundTag(), null), null);
        assertTrue(again.report(r.id()).orElseThrow().closed());
    }
}
