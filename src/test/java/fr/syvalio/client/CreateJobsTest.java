/*
 * Jobs J29 to J34 over the Create stand-in, run through the host's typed commands: jammers and
 * their value box, link keys on a redstone link, Private Link's mode, stations and a watched
 * train, schematic pricing and the Ponder scenes. Players are named cj* and kept far from the
 * origin so the jammers placed here reach no other test's players.
 */
package fr.syvalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.trains.display.GlobalTrainDisplayData;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.station.GlobalStation;

import fr.syvalio.block.JammerBlockEntity;
import fr.syvalio.compat.PrivateLinkCompat;
import fr.syvalio.data.Binding;
import fr.syvalio.item.Tablets;
import fr.syvalio.network.Packets;
import fr.syvalio.server.CallService;
import fr.syvalio.server.Jammers;
import fr.syvalio.server.PhoneService;

import host.Start;
import host.TestGame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * Several tests change static flags (CallService.fakeVoice, AppStore.everything,
 * ClientHandlers.onMessage) and put the previous value back in a finally block, so a failing test
 * does not leak the setting into later ones.
 */
class CreateJobsTest {

    /**
     * Reads the POWERED property of the block at pos in the overworld; getValue throws if the
     * block there has no such property, so this also fails when the link is gone.
     */
    private static boolean powered(Start h, BlockPos pos) {
        return h.server.overworld().getBlockState(pos).getValue(RedstoneLinkBlock.POWERED);
    }

    @Test
    void jammerRadiusSetInItsValueBoxHoldsMessagesUntilTheRecipientLeaves() throws Exception {
        // cjBen ends up at x 1000, three blocks from the jammer placed on top of the stone at 1003
        // 63 1000, and the value command sets its radius to 5 before ten ticks let both sides
        // update.
        Start h = TestGame.run("join cjAnn", "join cjBen", "as cjAnn", "give syvalio:phone",
                "as cjBen", "give syvalio:phone", "move 1000 64 1000",
                "place minecraft:stone 1003 63 1000", "give syvalio:jammer", "select 1", "use on 1003 63 1000 up", "select 0",
                "value 1003 64 1000 north 5", "tick 10"); // one jammer item, placed by the client and the server
        ServerPlayer ann = h.players.get("cjAnn"), ben = h.players.get("cjBen");
        BlockPos at = new BlockPos(1003, 64, 1000);
        JammerBlockEntity jammer = (JammerBlockEntity) h.server.overworld().getBlockEntity(at);
        assertEquals(5, jammer.getRadius());
        // The radius must also be written into the block entity's saved tag under ScrollValue, not
        // only held in memory.
        assertEquals(5, jammer.saveWithoutMetadata(h.server.registryAccess()).getInt("ScrollValue"));
        assertTrue(Jammers.holds(ben));
        // Both the server's hold and the client's jammed flag must be set, since 3 blocks lies
        // inside radius 5.
        assertTrue(ClientPhoneState.jammed);

        List<Packets.NewMessage> got = new ArrayList<>();
        // Captures every NewMessage the client receives; the hook is cleared in finally so later
        // tests get no stray callback.
        ClientHandlers.onMessage = got::add;
        try {
            PhoneService.sendMessage(ann, new Packets.SendMessage(null, PhoneService.entryOf(ben).number(), "held", ""));
            TestGame.run("tick 10");
            assertTrue(got.isEmpty(), "held while jammed");
            // At x 1010 Ben is seven blocks from the jammer, outside radius 5, so within ten ticks
            // the held message is delivered and the jammed flag clears.
            TestGame.run("move 1010 64 1000", "tick 10");
            assertEquals("held", got.get(0).message().text());
            assertFalse(ClientPhoneState.jammed);
        } finally {
            ClientHandlers.onMessage = null;
            // Breaking the jammer in finally keeps it from jamming later players even when an
            // assertion above fails.
            TestGame.run("break 1003 64 1000", "tick 1");
        }
        assertFalse(h.server.overworld().getBlockEntity(at) != null);
        assertFalse(Jammers.isJammed(ben));
    }

    @Test
    void jammerCutsARingingCallAndAMusicJammerOnlyStopsMusic() throws Exception {
        boolean fake = CallService.fakeVoice;
        CallService.fakeVoice = true;
        try {
            Start h = TestGame.run("join cjCal", "join cjDee", "as cjCal", "give syvalio:phone",
                    "as cjDee", "give syvalio:phone", "move -1000 64 1000", "tick 1");
            ServerPlayer cal = h.players.get("cjCal"), dee = h.players.get("cjDee");
            PhoneService.sendMessage(cal, new Packets.SendMessage(null, PhoneService.entryOf(dee).number(), "hi", ""));
            CallService.start(cal, List.of(dee.getUUID()));
            assertTrue(CallService.inCall(dee));
            // The jammer sits two blocks from Dee; within ten ticks the ringing call must be cut
            // for both callee and caller.
            TestGame.run("place syvalio:jammer -1002 64 1000", "tick 10");
            assertFalse(CallService.inCall(dee));
            assertFalse(CallService.inCall(cal));
            // The plain jammer is broken and given ten ticks to release Dee before the music
            // jammer goes on the same spot, so the checks below see only the music jammer's
            // effect.
            TestGame.run("break -1002 64 1000", "tick 10", "place syvalio:music_jammer -1002 64 1000", "tick 10");
            assertTrue(ClientPhoneState.musicJammed);
            assertTrue(Jammers.holdsMusic(dee));
            assertFalse(Jammers.isJammed(dee), "a music jammer leaves messages and calls alone");
            assertEquals("syvalio.notice.music_jammed", ClientPhoneState.lastNoticeKey);
            TestGame.run("break -1002 64 1000", "tick 10");
            assertFalse(ClientPhoneState.musicJammed);
        } finally {
            CallService.fakeVoice = fake;
        }
    }

    @Test
    void boundKeysPowerALinkWhileHeldOrToggledAndLeavingTheAppLetsThemGo() throws Exception {
        boolean all = AppStore.everything;
        AppStore.everything = true;
        try {
            // The tablet takes hotbar slot 0, so the brass and redstone given next land in slots 1
            // and 2.
            Start h = TestGame.run("join cjKay", "as cjKay", "give syvalio:link_tablet",
                    "place create:redstone_link 40 64 40", "tick 1");
            BlockPos link = new BlockPos(40, 64, 40);
            ItemStack brass = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:brass_ingot")));
            ItemStack redstone = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:redstone")));
            // Brass and then redstone are used on the link, the same pair of items the bindings
            // below carry, so the bound keys reach this link.
            TestGame.run("give create:brass_ingot", "give minecraft:redstone", "select 1", "use on 40 64 40",
                    "select 2", "use on 40 64 40", "select 0");
            // E is a momentary key named door, R carries true as its last argument and behaves as
            // a toggle below, and lower-case e is expected to be refused.
            Net.send(new Packets.BindKey("E", new Binding(brass, redstone, "door", false)));
            Net.send(new Packets.BindKey("R", new Binding(brass, redstone, "", true)));
            Net.send(new Packets.BindKey("e", new Binding(brass, ItemStack.EMPTY, "", false)));
            TestGame.run("tick 2");
            // Only E and R are stored on the tablet, so the count is 2.
            assertEquals(2, PhoneService.bindingsOf(Tablets.findTablet(h.local)).keys().size(), "lower-case key refused");

            // Sneak-using opens the tablet in quick link with writing on; pressing lower-case e
            // fires binding E, lights it in LIT and powers the link.
            TestGame.run("use sneak", "tick 2", "key e down", "tick 2");
            TabletScreen screen = (TabletScreen) h.mc.screen;
            assertTrue(screen.link.quickLink && screen.link.writing);
            assertTrue(powered(h, link));
            assertTrue(TabletScreen.LIT.contains("E"));
            TestGame.run("key e up", "tick 2");
            assertFalse(powered(h, link));

            // After 40 ticks the toggle must still be on; the second press turns it off.
            TestGame.run("key r", "tick 40");
            assertTrue(powered(h, link), "a toggle stays on");
            TestGame.run("key r", "tick 2");
            assertFalse(powered(h, link));

            // Switching to HOME while E is held must release it: the link loses power and nothing
            // stays lit.
            TestGame.run("key e down", "tick 2");
            screen.openApp(TabletScreen.App.HOME);
            TestGame.run("tick 2");
            assertFalse(powered(h, link));
            assertTrue(TabletScreen.LIT.isEmpty(), TabletScreen.LIT.toString());
            // Back in LINK, writing must be switched on again before a press goes out.
            screen.openApp(TabletScreen.App.LINK);
            screen.setWriting(true);
            TestGame.run("key e down", "tick 2");
            assertTrue(powered(h, link), "the next press after leaving the app goes out");
            TestGame.run("key e up", "key escape", "key escape", "tick 2");
        } finally {
            AppStore.everything = all;
        }
    }

    @Test
    void privateLinkModeIsKeptOnTheHeldTabletWithItsOwner() throws Exception {
        Start h = TestGame.run("join cjPia", "as cjPia", "give syvalio:link_tablet");
        // sendMode must report success; two ticks let the change reach the tablet found in the
        // local player's inventory.
        assertTrue(PrivateLinkCompat.sendMode(PrivateLinkCompat.PRIVATE));
        TestGame.run("tick 2");
        ItemStack tablet = Tablets.findTablet(h.local);
        assertEquals(PrivateLinkCompat.PRIVATE, PrivateLinkCompat.mode(tablet));
        // Private mode records the owner's name, and normal mode clears it to an empty string.
        assertEquals("cjPia", PrivateLinkCompat.ownerName(tablet));
        assertTrue(PrivateLinkCompat.sendMode(PrivateLinkCompat.NORMAL));
        TestGame.run("tick 2");
        assertEquals(PrivateLinkCompat.NORMAL, PrivateLinkCompat.mode(tablet));
        assertEquals("", PrivateLinkCompat.ownerName(tablet));
    }

    @Test
    void visitedStationShowsItsBoardAndAWatchedTrainAlertsOnArrival() throws Exception {
        GlobalStation quay = new GlobalStation(UUID.randomUUID(), "cjQuay", new BlockPos(3000, 64, 0), Level.OVERWORLD);
        GlobalStation far = new GlobalStation(UUID.randomUUID(), "cjFar", new BlockPos(9000, 64, 0), Level.OVERWORLD);
        // Both stations are added to the first track network, quay at x 3000 and far at x 9000.
        Create.RAILWAYS.trackNetworks.values().iterator().next().addPoint(EdgePointType.STATION, quay.id, quay);
        Create.RAILWAYS.trackNetworks.values().iterator().next().addPoint(EdgePointType.STATION, far.id, far);
        Train comet = new Train(UUID.randomUUID(), Component.literal("cjComet"));
        Create.RAILWAYS.trains.put(comet.id, comet);
        // A departure prediction of 400 ticks for comet is filed under the cjQ* key; the checks
        // below expect it on cjQuay's board.
        GlobalTrainDisplayData.statusByDestination.computeIfAbsent("cjQ*", k -> new ArrayList<>())
                .add(new GlobalTrainDisplayData.TrainDeparturePrediction(comet, 400, Component.literal("Loop"), "cjQ*"));

        // Standing at x 3005, five blocks from quay, for 21 ticks makes quay a visited station;
        // far is never approached.
        TestGame.run("join cjSam", "as cjSam", "give syvalio:link_tablet", "move 3005 64 0", "tick 21");
        Net.send(new Packets.RequestStations(quay.id));
        TestGame.run("tick 2");
        Packets.StationData data = StationsApp.data;
        assertEquals(List.of("cjQuay"), data.stations().stream().map(Packets.StationRow::name).toList());
        assertEquals("cjComet", data.board().get(0).name());
        assertEquals(400, data.board().get(0).ticks());

        Net.send(new Packets.WatchTrain(far.id, comet.id, true)); // never visited: refused
        TestGame.run("tick 2");
        assertEquals(null, StationsApp.data.watched());
        Net.send(new Packets.WatchTrain(quay.id, comet.id, true));
        TestGame.run("tick 2");
        assertEquals(comet.id, StationsApp.data.watched());
        // The host brings comet to cjQuay; after 21 ticks the client's last notice must be the
        // translated arrival text.
        TestGame.run("train cjComet cjQuay", "tick 21");
        assertEquals(Tr.t("ui.stations.arrived", "cjComet", "cjQuay"), ClientPhoneState.lastNotice);
    }

    @Test
    void schematicIsPricedPerItemAndABrokenFileIsReportedUnreadable() throws Exception {
        TestGame.get();
        Path dir = SchematicsApp.folder();
        Files.createDirectories(dir);
        Path gate = dir.resolve("cj_gate.nbt"), broken = dir.resolve("cj_broken.nbt");
        Files.write(gate, structure());
        Files.writeString(broken, "not nbt");
        SchematicsApp.Parsed p = SchematicsApp.read(new SchematicsApp.Entry(gate, "cj_gate", 0, Files.size(gate)));
        // A null error is mapped to an empty string so a failure prints the error text.
        assertEquals("", p.error() == null ? "" : p.error());
        assertEquals(List.of(3, 2, 1), List.of(p.sx(), p.sy(), p.sz()));
        // The six block entries less the one air give the expected total of 5, three of them
        // stone.
        assertEquals(5, p.total());
        SchematicsApp.Material stone = p.materials().stream()
                .filter(m -> m.item().getItem() == BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:stone")))
                .findFirst().orElseThrow();
        assertEquals(3, stone.count());
        // Plain text is not valid structure data, so read must return a non-empty error rather
        // than throw.
        SchematicsApp.Parsed bad = SchematicsApp.read(new SchematicsApp.Entry(broken, "cj_broken", 0, Files.size(broken)));
        assertNotNull(bad.error());
        assertFalse(bad.error().isEmpty());
    }

    @Test
    void ponderScenesAreRegisteredForTheTabletAndBothJammers() throws Exception {
        TestGame.get();
        List<SceneBuilder> scenes = PonderIndex.getScenes();
        List<String> ids = scenes.stream().map(SceneBuilder::getId).toList();
        assertTrue(ids.containsAll(List.of("syvalio:liaison", "syvalio:jammer", "syvalio:music_jammer")), ids.toString());
        // Every registered scene, not only the mod's, is expected to use a 7 by 1 by 7 schematic;
        // the scene id names the failing one.
        for (SceneBuilder scene : scenes) assertEquals(new BlockPos(7, 1, 7), scene.getSchematicSize(), scene.getId());
    }

    /** A 3x2x1 structure: three stone, a glass, an andesite casing and one air. */
    private static byte[] structure() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds by hand a gzipped named-binary-tag compound holding size, palette and blocks
        // lists; the stream must be closed before toByteArray, since the gzip trailer is only
        // written on close.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(9);
            out.writeUTF("size");
            out.writeByte(3);
            out.writeInt(3);
            // The size list is 3 wide, 2 high and 1 deep.
            for (int v : new int[]{3, 2, 1}) out.writeInt(v);
            String[] palette = {"minecraft:stone", "minecraft:glass", "create:andesite_casing", "minecraft:air"};
            out.writeByte(9);
            out.writeUTF("palette");
            out.writeByte(10);
            out.writeInt(palette.length);
            for (String name : palette) {
                out.writeByte(8);
                out.writeUTF("Name");
                out.writeUTF(name);
                out.writeByte(0);
            }
            // Each row is x, y, z and a palette index: stone at (0,0,0), (1,0,0) and (2,0,0),
            // glass at (0,1,0), the casing at (1,1,0) and air at (2,1,0).
            int[][] blocks = {{0, 0, 0, 0}, {1, 0, 0, 0}, {2, 0, 0, 0}, {0, 1, 0, 1}, {1, 1, 0, 2}, {2, 1, 0, 3}};
            out.writeByte(9);
            out.writeUTF("blocks");
            out.writeByte(10);
            out.writeInt(blocks.length);
            for (int[] b : blocks) {
                out.writeByte(3);
                out.writeUTF("state");
                out.writeInt(b[3]);
                out.writeByte(9);
                out.writeUTF("pos");
                out.writeByte(3);
                out.writeInt(3);
                for (int i = 0; i < 3; i++) out.writeInt(b[i]);
                out.writeByte(0);
            }
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }
}
