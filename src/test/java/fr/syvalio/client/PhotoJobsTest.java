package fr.syvalio.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syvalio.network.Packets;
import fr.syvalio.server.PhoneService;
import fr.syvalio.server.PhotoRelay;

import host.Start;
import host.TestGame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.conczin.immersive_paintings.client.gui.ImmersivePaintingScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Photos (J20 to J25), driven as the start drives them, on image files made here. */
class PhotoJobsTest {
    private static Path png, jpg, gif, noise;

    @BeforeAll
    static void images() throws Exception {
        Path dir = Files.createTempDirectory("photo-in");
        png = dir.resolve("red.png");
        jpg = dir.resolve("green.jpg");
        gif = dir.resolve("anim.gif");
        noise = dir.resolve("noise.png"); // about 90 KB: several 30 000-byte chunks
        BufferedImage n = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(9);
        for (int y = 0; y < 150; y++) for (int x = 0; x < 200; x++) n.setRGB(x, y, r.nextInt());
        ImageIO.write(n, "png", noise.toFile());
        ImageIO.write(picture(Color.RED), "png", png.toFile());
        ImageIO.write(picture(Color.GREEN), "jpg", jpg.toFile());
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif.toFile())) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            for (Color c : new Color[]{Color.CYAN, Color.MAGENTA, Color.YELLOW})
                w.writeToSequence(new javax.imageio.IIOImage(picture(c), null, null), null);
            w.endWriteSequence();
        }
    }

    private static BufferedImage picture(Color c) {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        var g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.BLUE);
        g.fillOval(40, 20, 80, 50);
        g.dispose();
        return img;
    }

    /** Ticks (and lets the photo threads work) until the condition holds. */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            TestGame.run("tick 1");
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    /** Joins NAME with a phone, opens it on the gallery and drops FILES on it; gives the photo ids. */
    private static Start phoneWith(String name, int photos, Path... files) throws Exception {
        Start h = TestGame.run("join " + name, "as " + name, "give syvalio:phone", "use", "tick 2");
        assertInstanceOf(TabletScreen.class, h.mc.screen);
        if (files.length > 0) {
            StringBuilder drop = new StringBuilder("drop");
            for (Path f : files) drop.append(' ').append(f);
            h.command(drop.toString());
            until(() -> ClientPhoneState.photos.size() == photos);
        }
        return h;
    }

    private static Path folder(Start h) {
        return h.gameDir.resolve("config/syvalio/photos").resolve(h.local.getUUID().toString());
    }

    /** J20: camera views and zoom turn the camera; the shutter saves the viewfinder as a photo. */
    @Test
    void cameraTakesAPhoto() throws Exception {
        Start h = phoneWith("ph_cam", 0);
        TabletScreen s = (TabletScreen) h.mc.screen;
        s.openApp(TabletScreen.App.CAMERA);
        TestGame.run("tick 1", "click 240 206", "tick 1", "click 240 206", "tick 1"); // the view: eyes, back, front
        h.command("scroll 240 135 1"); // half a block closer
        h.command("tick 2");
        var cam = h.mc.gameRenderer.getMainCamera();
        assertEquals(180f, cam.getYRot());
        Vec3 eyes = new Vec3(h.mc.player.getX(), h.mc.player.getEyeY(), h.mc.player.getZ());
        assertEquals(3.5, cam.getPosition().distanceTo(eyes), 1e-3);
        s.testShoot();
        until(() -> !ClientPhoneState.lastTakenPhoto.isEmpty() && ClientPhoneState.photos.size() == 1);
        String id = ClientPhoneState.photos.get(0);
        until(() -> Files.exists(folder(h).resolve(id + ".png")));
        assertEquals(Tr.t("notice.photo_saved"), ClientPhoneState.lastNotice);
    }

    /** J21: the grid, a GIF that animates, delete (asked twice), a photo set as wallpaper. */
    @Test
    void galleryViewsDeletesAndSetsWallpaper() throws Exception {
        Start h = phoneWith("ph_gal", 3, png, jpg, gif);
        String gifId = ClientPhoneState.photos.stream().filter(PhotoLibrary::isGif).findFirst().orElseThrow();
        until(() -> PhotoCache.get(gifId) != null);
        TabletScreen s = (TabletScreen) h.mc.screen;
        String jpgId = ClientPhoneState.photos.stream().filter(i -> Files.exists(folder(h).resolve(i + ".jpg")))
                .findFirst().orElseThrow();
        s.gallery.viewPhoto = jpgId;
        TestGame.run("tick 1", "click 264 224", "tick 1"); // Delete
        assertTrue(PhotoLibrary.has(jpgId));
        h.command("click 264 224"); // Delete? again: confirmed
        assertFalse(PhotoLibrary.has(jpgId));
        until(() -> !Files.exists(folder(h).resolve(jpgId + ".jpg")));
        s.gallery.viewPhoto = gifId;
        TestGame.run("tick 1", "click 264 206"); // Wallpaper
        assertEquals(gifId, Wallpaper.shownPhoto());
        assertEquals(TabletScreen.App.SETTINGS, s.app);
    }

    /** J22: a photo sent in a message reaches the other player through the server relay. */
    @Test
    void messagePhotoTravelsThroughTheRelay() throws Exception {
        Start h = TestGame.run("join ph_bob", "as ph_bob", "give syvalio:phone");
        ServerPlayer bob = h.local;
        phoneWith("ph_alice", 1, png);
        String id = ClientPhoneState.photos.get(0);
        Path sent = folder(h).resolve(id + ".png");
        until(() -> Files.exists(sent));
        PhoneService.giveNumber(bob, h.local.getUUID()); // bob gave alice his number
        until(() -> ClientPhoneState.contacts.size() == 1);
        ((TabletScreen) h.mc.screen).gallery.photoToSend = id;
        TestGame.run("tick 1", "click 240 76"); // bob in the contact picker
        until(() -> !ClientPhoneState.convs.isEmpty());
        h.command("as ph_bob");
        h.command("use");
        h.command("tick 30"); // bob's phone asks for the photo; the server asks alice's phone
        h.command("upload ph_alice ph_bob " + sent);
        until(() -> PhotoLibrary.has(id) && PhotoLibrary.isReceived(id));
        until(() -> Files.exists(folder(h).resolve(id + ".png")));
    }

    /** J22 rules: one transfer a recipient, chunks in order from the asked sender, the size cap. */
    @Test
    void relayRefusesWhatItWasNotAskedFor() {
        PhotoRelay relay = new PhotoRelay();
        UUID to = UUID.randomUUID(), from = UUID.randomUUID(), other = UUID.randomUUID();
        byte[] part = new byte[20000];
        assertTrue(relay.begin(to, from, "a", 0));
        assertFalse(relay.begin(to, other, "b", 1000)); // busy with a recent transfer
        assertFalse(relay.begin(to, from, "a", 1000)); // same photo: too soon to restart
        assertTrue(relay.begin(to, from, "a", 4000)); // restarted after 3 s
        assertFalse(relay.accept(other, to, "a", 0, 2, part, 4000, 50000, 50000)); // not the sender
        assertTrue(relay.accept(from, to, "a", 0, 3, part, 4000, 50000, 50000));
        assertTrue(relay.accept(from, to, "a", 1, 3, part, 4000, 50000, 50000));
        assertFalse(relay.accept(from, to, "a", 2, 3, part, 4000, 50000, 50000)); // 60000 > 50000
        assertFalse(relay.accept(from, to, "a", 2, 3, part, 4000, 50000, 50000)); // dropped
        assertTrue(relay.begin(to, other, "b", 4000));
        assertFalse(relay.accept(other, to, "b", 1, 2, part, 4000, 50000, 50000)); // out of order
    }

    /** Keeps what the local client sends and what the server sends to the client-less P (the host still prints those). */
    private static List<CustomPacketPayload> watch(Start h, ServerPlayer p) {
        List<CustomPacketPayload> got = new ArrayList<>();
        PacketDistributor.setNetwork(new PacketDistributor.Network() {
            @Override
            public void sendToServer(CustomPacketPayload c) {
                got.add(c);
                h.sendToServer(c);
            }

            @Override
            public void sendToPlayer(ServerPlayer to, CustomPacketPayload c) {
                if (to == p) got.add(c);
                h.sendToPlayer(to, c);
            }
        });
        return got;
    }

    @AfterEach
    void plainNetwork() throws Exception {
        PacketDistributor.setNetwork(TestGame.get());
    }

    private static <T> List<T> of(List<CustomPacketPayload> got, Class<T> type) {
        return got.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** J22, the sender's side: the local client uploads the photo of its message when the server asks for it. */
    @Test
    void localSenderUploadsTheChunksTheRelayPasses() throws Exception {
        Start h = TestGame.run("join ph_up_rx", "as ph_up_rx", "give syvalio:phone");
        ServerPlayer rx = h.players.get("ph_up_rx");
        phoneWith("ph_up_tx", 1, noise);
        String id = ClientPhoneState.photos.get(0);
        PhoneService.giveNumber(rx, h.local.getUUID());
        until(() -> ClientPhoneState.contacts.size() == 1);
        ((TabletScreen) h.mc.screen).gallery.photoToSend = id;
        TestGame.run("tick 1", "click 240 76"); // ph_up_rx in the contact picker
        until(() -> !ClientPhoneState.convs.isEmpty());
        List<CustomPacketPayload> got = watch(h, rx);
        PhoneService.requestPhoto(rx, id); // ph_up_rx's phone asks, as his client's RequestPhoto does
        until(() -> !of(got, Packets.PhotoPart.class).isEmpty()
                && of(got, Packets.PhotoPart.class).size() == of(got, Packets.PhotoPart.class).get(0).total());
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (Packets.PhotoPart part : of(got, Packets.PhotoPart.class)) whole.writeBytes(part.data());
        assertTrue(of(got, Packets.PhotoChunk.class).size() > 1); // one chunk a tick from the local client
        assertArrayEquals(Files.readAllBytes(folder(h).resolve(id + ".png")), whole.toByteArray());
        TestGame.run("as ph_up_rx", "tick 1"); // his client connects: its library is his own folder
        assertFalse(PhotoLibrary.has(id));
    }

    private static String reason(List<CustomPacketPayload> got) {
        var all = of(got, Packets.PhotoUnavailable.class);
        return all.isEmpty() ? "" : all.get(all.size() - 1).reason();
    }

    /** J22 notices the server sends the asking player: not found, no network, sender offline, waiting, gone. */
    @Test
    void relayTellsWhyAPhotoDoesNotCome() throws Exception {
        Start h = TestGame.run("join ph_no_rx", "place syvalio:jammer 3000 64 3000", "tick 1");
        ServerPlayer rx = h.players.get("ph_no_rx");
        phoneWith("ph_no_tx", 1, png);
        ServerPlayer tx = h.local;
        String id = ClientPhoneState.photos.get(0);
        PhoneService.sendMessage(tx, new Packets.SendMessage(null, PhoneService.entryOf(rx).number(), "", id));
        List<CustomPacketPayload> got = watch(h, rx);
        Vec3 home = rx.position();
        try {
            PhoneService.requestPhoto(rx, "ab".repeat(32)); // nobody sent him this one
            assertEquals("syvalio.photo.not_found", reason(got));
            Thread.sleep(250); // one request each 200 ms
            rx.setPos(3000, 64, 3001); // the asking player in the jammer's zone
            PhoneService.requestPhoto(rx, id);
            assertEquals("syvalio.photo.no_network", reason(got));
            rx.setPos(home.x, home.y, home.z);
            tx.setPos(3000, 64, 3001); // the sender in it
            Thread.sleep(250);
            PhoneService.requestPhoto(rx, id);
            assertEquals("syvalio.photo.sender_offline", reason(got));
            tx.setPos(home.x, home.y, home.z);
            PhotoLibrary.delete(id); // the sender's phone no longer has it
            Thread.sleep(250);
            PhoneService.requestPhoto(rx, id);
            Thread.sleep(250);
            PhoneService.requestPhoto(rx, id); // asked again while the sender is being asked
            assertEquals("syvalio.photo.waiting", reason(got));
            h.command("tick 2"); // the sender's phone answers PhotoGone
            assertEquals("syvalio.photo.gone", reason(got));
        } finally {
            rx.setPos(home.x, home.y, home.z);
            tx.setPos(home.x, home.y, home.z);
            h.command("break 3000 64 3000");
        }
    }

    /** J22 asking side: a request unanswered for 20 s times out, then waits 10 s before it is sent again. */
    @Test
    @SuppressWarnings("unchecked")
    void requestTimesOutAndIsRetriedAfterItsDelay() throws Exception {
        Start h = TestGame.run("join ph_re_tx", "as ph_re_tx", "give syvalio:phone",
                "join ph_re_rx", "as ph_re_rx", "give syvalio:phone", "use",
                "place syvalio:jammer 3100 64 3100", "tick 2");
        ServerPlayer tx = h.players.get("ph_re_tx");
        String id = "cd".repeat(32);
        List<CustomPacketPayload> got = watch(h, tx);
        Vec3 home = tx.position();
        try {
            PhoneService.sendMessage(tx, new Packets.SendMessage(null, PhoneService.entryOf(h.local).number(), "", id));
            until(() -> of(got, Packets.PhotoWanted.class).size() == 1); // asked; tx has no client to answer
            assertEquals("…", PhotoTransfers.status(id));
            var last = PhotoTransfers.class.getDeclaredField("lastActivity");
            last.setAccessible(true);
            last.setLong(null, System.currentTimeMillis() - 20_001); // 20 s without a chunk
            h.command("tick 1");
            assertEquals(Tr.t("photo.waiting"), PhotoTransfers.status(id));
            PhotoTransfers.want(id);
            h.command("tick 20");
            assertEquals(1, of(got, Packets.RequestPhoto.class).size()); // not within its 10 s delay
            var later = PhotoTransfers.class.getDeclaredField("later");
            later.setAccessible(true);
            ((Map<String, Long>) later.get(null)).put(id, 0L); // the delay is over
            tx.setPos(3100, 64, 3101); // the sender is now out of reach
            PhotoTransfers.want(id);
            until(() -> of(got, Packets.RequestPhoto.class).size() == 2);
            until(() -> Tr.msg("syvalio.photo.sender_offline").equals(PhotoTransfers.status(id)));
        } finally {
            tx.setPos(home.x, home.y, home.z);
            h.command("break 3100 64 3100");
        }
    }

    /** J23: files dropped and a screenshot are imported; an oversized file and a non-image are refused. */
    @Test
    void filesAndScreenshotsAreImported() throws Exception {
        Start h = TestGame.run("join ph_imp", "as ph_imp", "tick 1", "key f2", "tick 1");
        phoneWith("ph_imp", 2, png, gif);
        Path heavy = Files.createTempFile("heavy", ".png");
        try (RandomAccessFile f = new RandomAccessFile(heavy.toFile(), "rw")) {
            f.setLength(65L << 20); // past the 64 MB a source file may weigh
        }
        Path text = Files.writeString(Files.createTempFile("text", ".png"), "not an image");
        h.command("drop " + heavy);
        until(() -> ClientPhoneState.lastNotice.contains(Tr.msg("syvalio.error.file_heavy")));
        h.command("drop " + text);
        until(() -> ClientPhoneState.lastNotice.contains(text.getFileName().toString()));
        assertEquals(2, ClientPhoneState.photos.size());
        TestGame.run("tick 1", "click 241 75"); // Screenshots
        until(() -> Screenshots.list().size() == 1);
        TestGame.run("tick 1", "click 202 78"); // the screenshot
        until(() -> ClientPhoneState.photos.size() == 3);
    }

    /** J24: prints as a Camera image and an Exposure photograph use paper; a Camera image imports back. */
    @Test
    void printsAndImportsCameraPhotos() throws Exception {
        Start h = phoneWith("ph_print", 1, jpg);
        String id = ClientPhoneState.photos.get(0);
        ServerPlayer p = h.local;
        PhotoTransfers.print(id, 1);
        until(() -> "syvalio.notice.need_paper".equals(ClientPhoneState.lastNoticeKey));
        h.command("give minecraft:paper 2");
        Thread.sleep(3100); // one print each 3 s
        PhotoTransfers.print(id, 1);
        var image = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("camera", "image"));
        until(() -> slot(p, image) >= 0);
        Thread.sleep(3100);
        PhotoTransfers.print(id, 0);
        var photograph = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("exposure", "photograph"));
        until(() -> slot(p, photograph) >= 0);
        assertEquals(-1, slot(p, Items.PAPER));
        Net.send(new Packets.ImportCameraPhoto(slot(p, image)));
        until(() -> ClientPhoneState.photos.size() == 2);
    }

    private static int slot(ServerPlayer p, net.minecraft.world.item.Item item) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    /** J25: one's photo is handed to the Immersive Paintings editor when the player opens it. */
    @Test
    void photoBecomesAPainting() throws Exception {
        Start h = phoneWith("ph_paint", 1, png);
        int before = ImmersivePaintingScreen.paintings().size();
        ((TabletScreen) h.mc.screen).gallery.viewPhoto = ClientPhoneState.photos.get(0);
        TestGame.run("tick 1", "click 215 224"); // Painting
        until(() -> h.mc.screen == null);
        TestGame.run("give immersive_paintings:painting", "select 1", "use", "tick 1"); // opens the painting editor
        assertInstanceOf(ImmersivePaintingScreen.class, h.mc.screen);
        assertEquals(before + 1, ImmersivePaintingScreen.paintings().size());
        assertTrue(ImmersivePaintingScreen.paintings().get(before).file().exists());
    }
}
