/*
 * Jobs J18 and J19 run through the host and its voice chat stand-in: direct calls, conferences,
 * invites, group calls, declined and missed calls, voice chat refusals, the call group lock, and
 * video frames relayed and drawn in the call view. Each test uses its own players (prefix "ct") and
 * sends the payloads the Calls, Contacts and Messages apps send.
 */
package fr.syvalio.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.Voicechat;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;

import fr.syvalio.client.ClientPhoneState;
import fr.syvalio.network.Packets;

import host.TestGame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class CallTest {

    private static UUID id(String name) {
        // Offline players get this name-based UUID, so ids can be computed from names without
        // looking players up.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Object payload) throws Exception {
        // The payload goes from the current local player's client. Two ticks let the server handle
        // it and send back its reply.
        PacketDistributor.sendToServer((net.minecraft.network.protocol.common.custom.CustomPacketPayload) payload);
        TestGame.run("tick 2");
    }

    private static VoicechatConnection voice(String name) {
        return Voicechat.get().getConnectionOf(id(name));
    }

    private static boolean inCall(String name) throws Exception {
        ServerPlayer p = TestGame.get().players.get(name);
        return CallService.inCall(p);
    }

    /** Everyone joins with a phone; each of the others gives the caller his number, so the caller knows them. */
    private static void phones(String caller, String... others) throws Exception {
        TestGame.run("join " + caller, "as " + caller, "give syvalio:phone");
        for (String o : others) {
            TestGame.run("join " + o, "as " + o, "give syvalio:phone");
            // Each other player runs as himself and gives the caller his number. The local player
            // after the loop is the last other, not the caller.
            send(new Packets.GiveNumber(id(caller)));
        }
    }

    private static void call(String caller, String... targets) throws Exception {
        TestGame.run("as " + caller);
        send(new Packets.StartCall(java.util.Arrays.stream(targets).map(CallTest::id).toList()));
    }

    private static void answer(String who, boolean accept) throws Exception {
        TestGame.run("as " + who);
        send(new Packets.AnswerCall(accept));
    }

    /** What the host prints while the commands run (payloads to players without a client). */
    private static String printed(String... lines) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make everything the host prints reach the buffer. The finally block
        // restores System.out even if a command throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            TestGame.run(lines);
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void directCallIsOneIsolatedGroupAndHangingUpRestoresTheEarlierGroup() throws Exception {
        phones("ctDa", "ctDb");
        Group earlier = Voicechat.get().groupBuilder().setName("ctEarlier").build();
        voice("ctDa").setGroup(earlier);
        call("ctDa", "ctDb");
        // ctDb is ringing and not yet in a voice group.
        assertNull(voice("ctDb").getGroup()); // ringing: no voice yet
        answer("ctDb", true);
        // ClientPhoneState belongs to the local client, ctDb after answer. State 3 is the
        // connected call; state 1 is ringing and state 0 is idle in these tests.
        assertEquals(3, ClientPhoneState.call.state());
        Group line = voice("ctDa").getGroup();
        assertEquals(Group.Type.ISOLATED, line.getType());
        assertEquals(line.getId(), voice("ctDb").getGroup().getId());

        // ctDb hangs up, which ends a two-party call for both.
        send(new Packets.HangUp());
        assertEquals(0, ClientPhoneState.call.state());
        // The caller returns to the group he was in before the call. ctDb had none and returns to
        // none.
        assertEquals(earlier.getId(), voice("ctDa").getGroup().getId());
        assertNull(voice("ctDb").getGroup());
        assertNull(Voicechat.get().getGroup(line.getId()));
        assertFalse(inCall("ctDa"));
    }

    @Test
    void conferenceAndInviteShareOneGroupAndOneLeavingKeepsTheRest() throws Exception {
        phones("ctCa", "ctCb", "ctCc", "ctCd");
        call("ctCa", "ctCb", "ctCc");
        answer("ctCb", true);
        answer("ctCc", true);
        Group line = voice("ctCa").getGroup();
        assertEquals(line.getId(), voice("ctCb").getGroup().getId());
        assertEquals(line.getId(), voice("ctCc").getGroup().getId());
        // ctCc, the local client, sees the caller and ctCb as parties.
        assertEquals(2, ClientPhoneState.call.parties().size());

        // An invite into the running call: the caller dials one more.
        Thread.sleep(600); // the caller's interval between dialings
        // The caller dials again during the running call, and the new callee joins the same group.
        call("ctCa", "ctCd");
        answer("ctCd", true);
        assertEquals(line.getId(), voice("ctCd").getGroup().getId());
        assertEquals(3, ClientPhoneState.call.parties().size());

        send(new Packets.HangUp()); // ctCd leaves; three stay on
        assertNull(voice("ctCd").getGroup());
        // Three members are left after ctCd leaves, so the call and its group stay.
        assertTrue(inCall("ctCa") && inCall("ctCb") && inCall("ctCc"));
        assertEquals(line.getId(), voice("ctCb").getGroup().getId());
        for (String who : List.of("ctCa", "ctCb")) {
            TestGame.run("as " + who);
            send(new Packets.HangUp());
        }
        // Once the other two have hung up, ctCc is alone, so the call ends and its group is
        // removed.
        assertFalse(inCall("ctCc"));
        assertNull(Voicechat.get().getGroup(line.getId()));
    }

    @Test
    void groupCallRingsTheMembersUnderTheGroupName() throws Exception {
        phones("ctGa", "ctGb", "ctGc");
        TestGame.run("as ctGa");
        // ctGa creates the group with the two others; they become members only after accepting
        // below.
        send(new Packets.GroupCreate("ctCrew", List.of(id("ctGb"), id("ctGc"))));
        GroupStore.Group g = GroupStore.get(TestGame.get().server).of(id("ctGa")).stream()
                .filter(x -> x.name().equals("ctCrew")).findFirst().orElseThrow();
        answerInvite("ctGb", g.id);
        answerInvite("ctGc", g.id);

        TestGame.run("as ctGa");
        send(new Packets.GroupCallStart(g.id));
        assertEquals(1, ClientPhoneState.call.state());
        // The ringing caller's screen shows the group name.
        assertEquals("ctCrew", ClientPhoneState.call.group());
        answer("ctGb", true);
        assertEquals(3, ClientPhoneState.call.state());
        // The count covers the caller and ctGb; ctGc has not answered yet.
        assertEquals(2, CallService.inGroupCall(g.id));
        assertEquals(voice("ctGa").getGroup().getId(), voice("ctGb").getGroup().getId());
        // The late member joins the running call from the group's call button.
        TestGame.run("as ctGc");
        // Starting a call for a group whose call is running joins that call instead of ringing
        // again.
        send(new Packets.GroupCallStart(g.id));
        assertEquals(3, CallService.inGroupCall(g.id));
        assertEquals(voice("ctGa").getGroup().getId(), voice("ctGc").getGroup().getId());
        // ctGc leaves and the other two stay.
        send(new Packets.HangUp());
        assertEquals(2, CallService.inGroupCall(g.id));
    }

    private static void answerInvite(String who, UUID group) throws Exception {
        TestGame.run("as " + who);
        send(new Packets.GroupAnswer(group, true));
    }

    @Test
    void declinedCallTellsTheCallerAndRingingTooLongIsAMissedCall() throws Exception {
        phones("ctMa", "ctMb");
        // A second pair, so the missed call below starts clean.
        phones("ctMd", "ctMc");
        call("ctMa", "ctMb");
        TestGame.run("as ctMb");
        // Sent without send() so that the two ticks run inside printed(). ctMa has no client, so
        // the decline notice to him is printed by the host.
        PacketDistributor.sendToServer(new Packets.AnswerCall(false));
        assertTrue(printed("tick 2").contains("[to ctMa] syvalio:notice Notice[key=syvalio.notice.call_declined, args=[ctMb]]"));
        assertFalse(inCall("ctMa") || inCall("ctMb"));

        call("ctMd", "ctMc");
        // A ringing callee already counts as in the call.
        assertTrue(inCall("ctMc"));
        TestGame.run("tick 10");
        assertTrue(inCall("ctMc")); // still ringing
        // Instead of waiting the full timeout, the ring start is moved back so the next ticks find
        // it expired.
        ringing("ctMc", CallService.RING_TIMEOUT_MS);
        TestGame.run("tick 10");
        assertFalse(inCall("ctMd") || inCall("ctMc"));
        assertTrue(MessageStore.get(TestGame.get().server).summaries(id("ctMc")).stream()
                .anyMatch(s -> s.other().equals(id("ctMd")) && s.lastText().equals("[Appel manqué]")));
        // A declined call leaves no such message.
        assertTrue(MessageStore.get(TestGame.get().server).summaries(id("ctMb")).stream()
                .noneMatch(s -> s.lastText().equals("[Appel manqué]")));
    }

    /** Moves the start of the callee's ringing back, as if that much time had passed. */
    private static void ringing(String callee, long ms) throws Exception {
        Field calls = CallService.class.getDeclaredField("calls");
        calls.setAccessible(true);
        // CallService keeps calls in a static map keyed by member id, here the callee's.
        Object call = ((Map<?, ?>) calls.get(null)).get(id(callee));
        Field members = call.getClass().getDeclaredField("members");
        members.setAccessible(true);
        Object member = ((Map<?, ?>) members.get(call)).get(id(callee));
        Field since = member.getClass().getDeclaredField("since");
        since.setAccessible(true);
        // Subtracting one more millisecond makes the elapsed time exceed ms strictly.
        since.setLong(member, since.getLong(member) - ms - 1);
    }

    @Test
    void voiceChatOffRefusesTheCallWithItsNotice() throws Exception {
        phones("ctVa", "ctVb");
        Voicechat.get().setDisabled(id("ctVb"), true);
        try {
            call("ctVa", "ctVb");
            answer("ctVb", true);
            // The notice reaches ctVb's client, the local one after answer.
            assertEquals("syvalio.notice.voice_failed", ClientPhoneState.lastNoticeKey);
            assertFalse(inCall("ctVa") || inCall("ctVb"));
            assertNull(voice("ctVa").getGroup());
        } finally {
            Voicechat.get().setDisabled(id("ctVb"), false);
        }
    }

    @Test
    void outsidersCannotEnterACallGroupAndAMemberSwitchingGroupEndsTheCall() throws Exception {
        phones("ctLa", "ctLb");
        // ctLc has no phone and is not part of the call.
        TestGame.run("join ctLc");
        call("ctLa", "ctLb");
        answer("ctLb", true);
        Group line = voice("ctLa").getGroup();
        voice("ctLc").setGroup(line);
        // Entering the call's group from outside is refused, so ctLc stays without a group.
        assertNull(voice("ctLc").getGroup());

        Group other = Voicechat.get().groupBuilder().setName("ctElsewhere").build();
        // A member switching to another group ends the call for both, and the call group is
        // removed.
        voice("ctLb").setGroup(other);
        TestGame.run("tick 2");
        assertFalse(inCall("ctLa") || inCall("ctLb"));
        assertEquals(other.getId(), voice("ctLb").getGroup().getId());
        assertNull(voice("ctLa").getGroup());
        assertNull(Voicechat.get().getGroup(line.getId()));
    }

    @Test
    void videoFrameIsRelayedToTheOtherMemberAndDrawnInTheCallView() throws Exception {
        phones("ctWa", "ctWb");
        // ctWb has installed the Calls app from the Store.
        Path apps = TestGame.get().gameDir.resolve("config/syvalio/apps/" + id("ctWb") + ".txt");
        Files.createDirectories(apps.getParent());
        Files.writeString(apps, "+CALLS\n");
        call("ctWa", "ctWb");
        answer("ctWb", true);
        // ctWb, the local client, uses his phone to open the tablet screen.
        TestGame.run("use", "tick 2");
        Path jpeg = Files.createTempFile("ct-frame", ".jpg");
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(200, 30, 160));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ImageIO.write(img, "jpg", jpeg.toFile());
        fr.syvalio.client.TabletScreen screen = (fr.syvalio.client.TabletScreen) TestGame.get().mc.screen;
        screen.openApp(fr.syvalio.client.TabletScreen.App.CALLS);
        // No magenta is expected in the call view before a frame arrives.
        int before = magenta(TestGame.run("tick 2").lastFrame);
        // The host sends the JPEG as a video frame from ctWa.
        TestGame.run("video ctWa " + jpeg);
        int drawn = awaitFrame();
        assertEquals(0, before);
        assertTrue(drawn >= 2000, "the frame is drawn in the call view");
        // The invite panel is open when the other side hangs up; the next call shows the video again.
        ServerPlayer wa = TestGame.get().players.get("ctWa"), wb = TestGame.get().players.get("ctWb");
        // The click at 240,224 opens the invite panel.
        TestGame.run("click 240 224", "tick 1");
        CallService.hangUp(wa);
        TestGame.run("tick 2");
        // CallService refuses a new call from the same caller within CALL_INTERVAL_MS, so the test
        // sleeps that long.
        Thread.sleep(CallService.CALL_INTERVAL_MS); // a new call waits out the call interval
        CallService.start(wa, List.of(id("ctWb")));
        CallService.answer(wb, true);
        TestGame.run("tick 2", "video ctWa " + jpeg);
        assertTrue(awaitFrame() >= 2000, "the next call opens on the video, not the invite panel");
        send(new Packets.HangUp());
    }

    /** Ticks until the sent frame is drawn (decoding runs off the game thread), a second at most; the magenta pixels then. */
    private static int awaitFrame() throws Exception {
        // Up to 40 rounds of 20 ms plus a tick each, stopping early once 2000 matching pixels are
        // drawn.
        for (int i = 0; i < 40 && magenta(TestGame.get().lastFrame) < 2000; i++) {
            Thread.sleep(20);
            TestGame.run("tick 1");
        }
        return magenta(TestGame.get().lastFrame);
    }

    private static int magenta(BufferedImage frame) {
        int n = 0;
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++) {
                int rgb = frame.getRGB(x, y);
                int r = rgb >> 16 & 0xFF, gr = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                // The tolerances absorb JPEG colour error around 200, 30, 160.
                if (Math.abs(r - 200) < 24 && gr < 60 && Math.abs(b - 160) < 24) n++;
            }
        return n;
    }
}
