/*
 * Jobs J35 to J40 run through the host and the other mods' stand-ins, with the state of
 * src/test/resources/world.json: garage, submarine, FTB Quests, skills and PlayerEx, the Curios
 * belt slot, Mob Senses game events and the Compat config switches. Each test uses its own
 * players (prefix "ig_") and sends the payloads the apps send.
 */
package fr.syvalio.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.client.gui.QuestScreen;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.reward.RewardClaimType;
import dev.ftb.mods.ftbquests.quest.task.Task;

import fr.syvalio.compat.Compat;
import fr.syvalio.compat.MobSensesCompat;
import fr.syvalio.network.Packets;
import fr.syvalio.server.CallService;
import fr.syvalio.server.ContactBook;
import fr.syvalio.server.SubmarineService;

import fr.unstellary.skyport.api.GarageApi;

import host.TestGame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class IntegrationsTest {
    static final UUID AURORE = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
    static final UUID BOREAL = UUID.fromString("00000000-0000-0000-0000-0000000000a2");
    static final UUID NAUTILUS = UUID.fromString("00000000-0000-0000-0000-0000000000b1");
    static final ResourceLocation OVERWORLD = ResourceLocation.parse("minecraft:overworld");

    private static void send(CustomPacketPayload payload) throws Exception {
        PacketDistributor.sendToServer(payload);
        TestGame.run("tick 2");
    }

    private static ServerPlayer player(String name) throws Exception {
        return TestGame.get().players.get(name);
    }

    private static GarageApi.Vehicle vehicle(String owner, UUID id) throws Exception {
        return GarageApi.vehicles(player(owner)).stream().filter(v -> v.id().equals(id)).findFirst().orElseThrow();
    }

    /** J35: the list holds the vehicles; a visited port takes a transfer, an unvisited one does not; port call and store; alerts. */
    @Test
    void garage() throws Exception {
        TestGame.run("join ig_garage", "as ig_garage", "give syvalio:link_tablet",
                "move 80 64 0", "tick 40", "move 0 64 0", "tick 40");
        send(new Packets.RequestGarage());
        assertEquals(List.of("Aurore", "Boreal"), GarageApp.data.vehicles().stream().map(Packets.GarageVehicle::name).toList());
        // Port-Est was never visited: refused, nothing moves.
        send(new Packets.GarageTransfer(AURORE, OVERWORLD, new BlockPos(0, 64, 400)));
        assertEquals(GarageApi.State.STORED, vehicle("ig_garage", AURORE).state());
        send(new Packets.GarageTransfer(AURORE, OVERWORLD, new BlockPos(80, 64, 0)));
        assertEquals(GarageApi.State.TRANSFER, vehicle("ig_garage", AURORE).state());
        TestGame.run("tick 220");
        assertEquals("Port-Sud", vehicle("ig_garage", AURORE).where());
        assertEquals("Aurore has arrived at Port-Sud", ClientPhoneState.lastNotice);

        send(new Packets.RequestPort());
        assertEquals(2, GarageApp.port.places().size());
        send(new Packets.GarageCall(BOREAL, new BlockPos(30, 64, 0)));
        TestGame.run("tick 100");
        assertEquals(GarageApi.State.READY, vehicle("ig_garage", BOREAL).state());
        assertEquals("Boreal is ready at H2", ClientPhoneState.lastNotice);
        send(new Packets.GarageStore(BOREAL));
        assertEquals(GarageApi.State.STORED, vehicle("ig_garage", BOREAL).state());

        TestGame.run("event impound Aurore", "tick 2");
        assertEquals("Aurore was impounded at Port-Sud", ClientPhoneState.lastNotice);
    }

    /** J36: sneak-using the tablet on a barometer links the submarine; depth, cracks and breach reach the app; the diver's depth and suit; rename and unlink. */
    @Test
    void submarine() throws Exception {
        TestGame.run("join ig_sub", "as ig_sub", "give syvalio:link_tablet",
                "place create_submarine:barometer 5 44 3", "place create_submarine:barometer 50 64 50",
                "use sneak on 50 64 50", "tick 2");
        assertEquals("You are not aboard a submarine", ClientPhoneState.lastNotice);
        TestGame.run("use sneak on 5 44 3", "tick 25");
        assertEquals(List.of(NAUTILUS), SubmarineService.linked(TestGame.get().server, player("ig_sub").getUUID()));
        assertEquals("Bridge", SubmarineInfo.data.subs().get(0).name());
        // Eyes at 60.62 in a column of still water whose top block is 62: 2 m deep; the full suit raises the limit.
        TestGame.run("place minecraft:water 90 60 90", "place minecraft:water 90 61 90", "place minecraft:water 90 62 90",
                "move 90 59 90", "give create:copper_diving_helmet head", "give create_submarine:diving_chestplate chest",
                "give create_submarine:diving_leggings legs", "give create:copper_diving_boots feet", "tick 25");
        assertEquals(2, SubmarineInfo.data.depth());
        assertEquals(280, SubmarineInfo.data.limit());

        TestGame.run("event depth " + NAUTILUS + " 225", "tick 25");
        Packets.SubEntry e = SubmarineInfo.data.subs().get(0);
        assertEquals(225, e.depth());
        assertEquals(200, e.crush());
        assertEquals(3, e.cracks());
        assertTrue(e.breached());
        assertFalse(e.pressurized());

        send(new Packets.SubRename(NAUTILUS, "  Nautilus One  "));
        assertEquals("Nautilus One", SubmarineInfo.data.subs().get(0).name());
        send(new Packets.SubUnlink(NAUTILUS));
        assertTrue(SubmarineInfo.data.subs().isEmpty());
        TestGame.run("event depth " + NAUTILUS + " 40");
    }

    /** J37: the chapter with its progress, a reward claimed (the open page reads it claimed), a task submitted, the book. */
    @Test
    void quests() throws Exception {
        TestGame.run("join ig_quest", "as ig_quest", "give syvalio:link_tablet", "select 1",
                "give minecraft:oak_planks 3", "select 0", "tick 30");
        assertEquals(56, QuestsData.data.chapters().get(0).progress());
        assertEquals(List.of(101L), QuestsData.data.pinned().stream().map(QuestsData.Quest::id).toList());
        ClientQuestFile file = ClientQuestFile.INSTANCE;
        Reward redstone = (Reward) file.getBase(2000);

        int before = QuestsData.version;
        QuestsData.claim(2000);
        TestGame.run("tick 8");
        assertEquals(RewardClaimType.CLAIMED, file.selfTeamData.getClaimType(player("ig_quest").getUUID(), redstone));
        assertTrue(QuestsData.version != before, "the open quest page is fetched again after a claim");
        assertEquals(QuestsData.CLAIMED, QuestsData.detail(100).rewards().get(0).claim());

        QuestsData.submit(1001);
        TestGame.run("tick 8");
        assertEquals(4, file.selfTeamData.getProgress((Task) file.getBase(1001)));
        assertTrue(player("ig_quest").getInventory().getItem(1).isEmpty(), "the planks were handed in");

        QuestsData.openBook(101);
        assertTrue(Minecraft.getInstance().screen instanceof QuestScreen);
        TestGame.run("key escape");
    }

    /** J38: Pufferfish's categories and the PlayerEx sheet are read; their screens open; level-ups are announced. */
    @Test
    void skills() throws Exception {
        TestGame.run("join ig_skill", "as ig_skill", "give syvalio:link_tablet", "tick 30");
        assertEquals(2, SkillsData.categoryCount);
        assertTrue(SkillsData.playerExReady);
        SkillsData.openPlayerEx();
        assertTrue(Minecraft.getInstance().screen instanceof com.bibireden.playerex.client.PlayerExScreen);
        SkillsData.openPuffish(ResourceLocation.parse("puffish_skills:combat"));
        assertTrue(Minecraft.getInstance().screen instanceof net.puffish.skillsmod.client.gui.SkillsScreen);
        TestGame.run("key escape");
        // Once settled in the world, a level gained in a category is announced.
        int shown = Notifier.skillsShown, level = SkillsData.categories[0].level;
        TestGame.run("tick 80", "event xp puffish_skills:combat 1000", "tick 12");
        assertTrue(SkillsData.categories[0].level > level);
        assertEquals(shown + 1, Notifier.skillsShown);
        TestGame.run("event levelup 1", "tick 12");
        assertEquals(shown + 2, Notifier.skillsShown);
    }

    /** J39: a tablet worn in the belt slot counts as carried and opens with key N. */
    @Test
    void curiosBelt() throws Exception {
        TestGame.run("join ig_belt", "as ig_belt", "give syvalio:link_tablet belt", "tick 2", "key n", "tick 2");
        assertTrue(Minecraft.getInstance().screen instanceof TabletScreen);
        assertFalse(fr.syvalio.item.Tablets.find(player("ig_belt")).isEmpty());
        TestGame.run("key escape", "key escape");
    }

    /** J40: a ringing call raises one of the mod's game events at the callee, with the ringtone's range. */
    @Test
    void mobSensesRing() throws Exception {
        TestGame.run("join ig_mob2", "join ig_mob", "as ig_mob", "give syvalio:link_tablet", "tick 2",
                "as ig_mob2", "give syvalio:link_tablet", "tick 2", "as ig_mob", "tick 2");
        ServerPlayer caller = player("ig_mob2");
        UUID callee = player("ig_mob").getUUID();
        ContactBook.get(caller.server).add(caller.getUUID(), callee);
        int before = MobSensesCompat.emitted;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        AppStore.everything = true; // the callee has the Calls app, which shows the ringing call
        try {
            TestGame.get().server.execute(() -> CallService.start(caller, List.of(callee)));
            TestGame.run("tick 5");
        } finally {
            System.setOut(out);
            AppStore.everything = false;
        }
        assertEquals(before + 1, MobSensesCompat.emitted);
        assertEquals(16D, MobSensesCompat.lastRange);
        assertTrue(printed.toString(StandardCharsets.UTF_8).matches("(?s).*\\[game event\\] [^\n]*syvalio:.*"), printed.toString(StandardCharsets.UTF_8));
        TestGame.get().server.execute(() -> CallService.hangUp(caller));
        TestGame.run("tick 2");
    }

    /** J40: shared music is measured on the client and heard by mobs at the music's range; not while unshared. */
    /** J40: what the other member says in a connected call is call audio the callee's tablet makes mobs hear. */
    @Test
    void mobSensesCallAudio() throws Exception {
        TestGame.run("join ig_talk2", "join ig_talk", "as ig_talk2", "give syvalio:link_tablet",
                "as ig_talk", "give syvalio:link_tablet", "tick 2");
        ServerPlayer caller = player("ig_talk2"), callee = player("ig_talk");
        ContactBook.get(caller.server).add(caller.getUUID(), callee.getUUID());
        short[] loud = new short[960];
        java.util.Arrays.fill(loud, (short) 8000);
        MinecraftServer server = TestGame.get().server;
        Runnable talk = () -> server.execute(() -> de.maxhenkel.voicechat.Voicechat.get().talk(caller.getUUID(), loud));
        AppStore.everything = true; // see mobSensesRing
        try {
            TestGame.get().server.execute(() -> CallService.start(caller, List.of(callee.getUUID())));
            TestGame.run("tick 21");
            int before = MobSensesCompat.emitted;
            talk.run();
            TestGame.run("tick 21");
            assertEquals(before, MobSensesCompat.emitted); // still ringing: not call audio yet
            TestGame.get().server.execute(() -> CallService.answer(callee, true));
            TestGame.run("tick 2");
            talk.run();
            TestGame.run("tick 21");
            assertEquals(before + 1, MobSensesCompat.emitted);
            assertEquals(12D, MobSensesCompat.lastRange);
        } finally {
            AppStore.everything = false;
            TestGame.get().server.execute(() -> CallService.hangUp(caller));
            TestGame.run("tick 2");
        }
    }

    @Test
    void mobSensesMusic() throws Exception {
        TestGame.run("join ig_dj", "as ig_dj", "give syvalio:link_tablet", "tick 2");
        short[] loud = new short[fr.syvalio.client.music.MusicPlayer.VOICE_FRAME];
        java.util.Arrays.fill(loud, (short) 30000);
        int before = MobSensesCompat.emitted;
        fr.syvalio.client.music.MusicPlayer.share(loud); // not shared: measured, never sent
        TestGame.run("tick 31");
        assertEquals(before, MobSensesCompat.emitted);
        try {
            fr.syvalio.client.music.MusicPlayer.setSharing(true);
            fr.syvalio.client.music.MusicPlayer.share(loud);
            TestGame.run("tick 31");
        } finally {
            fr.syvalio.client.music.MusicPlayer.setSharing(false);
        }
        assertEquals(before + 1, MobSensesCompat.emitted);
        assertEquals(28D, MobSensesCompat.lastRange);
    }

    private static void compat(net.neoforged.neoforge.common.ModConfigSpec spec, String key, boolean on) {
        spec.getValues().stream().filter(v -> v.getPath().equals(List.of("compat", key))).findFirst()
                .map(net.neoforged.neoforge.common.ModConfigSpec.BooleanValue.class::cast).orElseThrow().set(on);
    }

    /** Compat layers: a loaded mod's integration is off for all when the server config says so, and the client config can only turn it off. */
    @Test
    void compatSwitchesLayer() throws Exception {
        TestGame.run("join ig_cfg", "as ig_cfg", "give syvalio:link_tablet", "tick 2");
        AppStore.everything = true;
        int before = MobSensesCompat.emitted;
        try {
            assertTrue(Compat.GARAGE.loaded());
            assertTrue(AppStore.isInstalled(TabletScreen.App.GARAGE));
            compat(fr.syvalio.PocketConfig.SPEC, "create_garage", false);
            assertFalse(Compat.GARAGE.client(), "the client cannot turn on what the server turned off");
            assertFalse(AppStore.isInstalled(TabletScreen.App.GARAGE), "locked");
            compat(fr.syvalio.PocketConfig.SPEC, "create_garage", true);
            compat(fr.syvalio.ClientConfig.SPEC, "create_garage", false);
            assertTrue(Compat.GARAGE.server());
            assertFalse(AppStore.isInstalled(TabletScreen.App.GARAGE), "off on this computer only");

            // The server refuses noise whatever a client sends while its switch is off.
            compat(fr.syvalio.PocketConfig.SPEC, "mob_senses", false);
            send(new Packets.MobNoise(MobSensesCompat.RINGTONE, 100));
            assertEquals(before, MobSensesCompat.emitted);
            compat(fr.syvalio.PocketConfig.SPEC, "mob_senses", true);
            send(new Packets.MobNoise(MobSensesCompat.RINGTONE, 100));
            assertEquals(before + 1, MobSensesCompat.emitted);
        } finally {
            compat(fr.syvalio.PocketConfig.SPEC, "create_garage", true);
            compat(fr.syvalio.ClientConfig.SPEC, "create_garage", true);
            compat(fr.syvalio.PocketConfig.SPEC, "mob_senses", true);
            AppStore.everything = false;
        }
    }
}
