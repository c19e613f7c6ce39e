/*
 * Replaces the first-person rendering of a phone item while a video call is active. The item is
 * drawn through the vanilla in-hand renderer, then a call view is painted onto its screen.
 * onRenderHand builds the pose from lift, swing, equip and tilt, and renders the item. It then
 * reapplies the model's first-person transforms and shifts and scales the pose so one unit is one
 * UI pixel with y downward. draw lays out the timer, participant tiles, buttons and the local
 * camera inset on a Canvas, which emits quads and text at stepped depths. The lift progress and
 * its timestamp are static state kept across frames.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.syvalio.item.PhoneItem;
import fr.syvalio.network.Packets;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix4f;

/**
 * Montre le téléphone en main pendant un appel, avec la vue de l'appel dessinée sur son écran.
 *
 * <p>L'objet est rendu par {@code ItemInHandRenderer}, puis l'interface est posée sur l'écran de
 * son modèle grâce à {@code X0/Y0/Z0} et {@code S}.
 */
final class PhoneHandScreen {
    /** Dimensions logiques de l'interface. */
    static final int W = 100, H = 150;

    /** Où l'interface est posée sur le modèle (en proportions du modèle), et son échelle. */
    private static final float X0 = 0.34375f, Y0 = 0.71875f, Z0 = 0.548375f, S = 1f / 320f;

    /** Pleine lumière. */
    private static final int LIGHT = 0x00F000F0;

    // Les couleurs de l'interface.
    private static final int BG = 0xFF101114, TILE = 0xFF0B0C0E, FRAME = 0xFF2A2D33,
            BRASS = 0xFFE3B357, MUTED = 0xFFA8A69C, TEXT = 0xFFECE8DC,
            BUTTON = 0xFF3A3F47, REDSTONE = 0xFFC8281E;

    /** Montée du téléphone, de 0 (au repos) à 1 (levé), en 300 ms. */
    private static float lift;
    /**
     * Time of the last lift update in milliseconds. It is not reset along with lift, so the first
     * frame of a call sees a large gap, which the 100 ms cap below turns into one third of the
     * lift.
     */
    private static long liftAt;

    /** Hauteur de la montée du téléphone. */
    private static final float LIFT_Y = 0.13f;

    private PhoneHandScreen() {}

    /** Dessine le téléphone à la place de son objet, et seulement pendant un appel. */
    static void onRenderHand(RenderHandEvent e) {
        // With no call, the lift is reset and the event is left alone, so vanilla draws the item
        // normally and the next call starts lowered.
        if (!VideoCall.callActive()) {
            lift = 0;
            return;
        }
        ItemStack stack = e.getItemStack();
        if (!(stack.getItem() instanceof PhoneItem)) return;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Returning before setCanceled leaves the vanilla hand rendering in place for every early
        // exit.
        if (p == null || mc.screen instanceof TabletScreen) return;
        // Un objet en cours d'usage ou une attaque tournoyante garde son animation.
        if (p.isUsingItem() || p.isAutoSpinAttack()) return;

        // The off hand maps to the arm opposite the main arm; side then mirrors every x offset and
        // rotation for the left arm.
        HumanoidArm arm = e.getHand() == InteractionHand.MAIN_HAND
                ? p.getMainArm() : p.getMainArm().getOpposite();
        boolean right = arm == HumanoidArm.RIGHT;
        int side = right ? 1 : -1;

        float swing = e.getSwingProgress(), equip = e.getEquipProgress();

        // Le téléphone monte doucement au début de l'appel.
        long now = System.currentTimeMillis();
        // Each frame adds the elapsed time over 300 ms, with the elapsed time capped at 100 ms so
        // a long pause adds at most a third; with 16 ms frames the lift reaches 1 after about 19
        // frames.
        lift = Math.min(1, lift + Math.min(100, now - liftAt) / 300f);
        liftAt = now;
        // Quadratic ease-out: a lift of 0.5 gives ease 1 - 0.25 = 0.75, so the phone is already
        // 0.0975 up.
        float ease = 1 - (1 - lift) * (1 - lift);
        float up = LIFT_Y * ease;

        // Cancelling stops vanilla from also drawing the hand item; from here on the pushed pose
        // must be popped before returning.
        e.setCanceled(true);
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        pose.translate(0, up, 0);

        // Le geste de frappe.
        pose.translate(
                side * -0.4f * Mth.sin(Mth.sqrt(swing) * Mth.PI),
                0.2f * Mth.sin(Mth.sqrt(swing) * (Mth.PI * 2f)),
                -0.2f * Mth.sin(swing * Mth.PI)
        );

        // Là où le téléphone se pose, avec le geste d'équipement.
        pose.translate(side * 0.56f, -0.52f + equip * -0.6f, -0.72f);

        // L'inclinaison du geste.
        float f = Mth.sin(swing * swing * Mth.PI);
        // f drives the yaw and f1 the roll and pitch; both are 0 at swing 0 and at swing 1, so the
        // gesture ends back at rest.
        float f1 = Mth.sin(Mth.sqrt(swing) * Mth.PI);
        pose.mulPose(Axis.YP.rotationDegrees(side * 45.0f + side * f * -20.0f));
        pose.mulPose(Axis.ZP.rotationDegrees(side * f1 * -20.0f));
        pose.mulPose(Axis.XP.rotationDegrees(f1 * -80.0f));
        pose.mulPose(Axis.YP.rotationDegrees(side * -45));

        // 1. L'objet, puis les transformations de son modèle pour se placer sur son écran.
        ItemDisplayContext ctx = right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        // !right is passed as the left-hand flag, and the same ctx and flag go to
        // handleCameraTransforms so the screen follows the item model exactly.
        mc.getEntityRenderDispatcher().getItemInHandRenderer()
                .renderItem(p, stack, ctx, !right, pose, e.getMultiBufferSource(), e.getPackedLight());

        // The model is fetched only for its display transforms: handleCameraTransforms applies the
        // first-person transform of ctx to the pose, putting it in the space the item was drawn
        // in.
        BakedModel model = mc.getItemRenderer().getModel(stack, p.level(), p, p.getId() + ctx.ordinal());
        net.neoforged.neoforge.client.ClientHooks.handleCameraTransforms(pose, model, ctx, !right);

        // 2. L'interface, dans le repère du modèle : une unité par pixel, y vers le bas.
        pose.translate(-0.5f, -0.5f, -0.5f);
        pose.translate(X0, Y0, Z0);
        // The negative y scale flips the axis so UI y grows downward, and S makes one UI unit
        // 1/320 of a model unit.
        pose.scale(S, -S, S);

        // The Canvas keeps the current pose matrix rather than a copy, so everything is drawn
        // before popPose.
        draw(new Canvas(pose.last().pose(), e.getMultiBufferSource(), mc.font));
        pose.popPose();
    }

    /** La vue de l'appel : durée, vignettes des correspondants, boutons et notre caméra. */
    private static void draw(Canvas c) {
        // call is dereferenced without a null check, so a call state must exist whenever
        // callActive reports true.
        Packets.CallState call = ClientPhoneState.call;
        c.fill(0, 0, W, H, BG, 0);

        // La durée de l'appel, en haut à gauche.
        long secs = Math.max(0, (System.currentTimeMillis() - ClientPhoneState.callStartLocal) / 1000);
        c.text(String.format("%02d:%02d", secs / 60, secs % 60), 4, 3, 0.75f, BRASS);

        // Sans liste de participants, un seul correspondant tiré de l'état de l'appel. Dans un
        // groupe, le nombre de joueurs en haut à droite.
        List<Packets.Party> others = call.parties();
        if (others.isEmpty()) {
            // The fallback party is marked joined, so its tile shows remote video or a waiting
            // status, never ringing.
            others = List.of(new Packets.Party(call.other(), call.name(), call.number(), true));
        }
        if (others.size() > 1) {
            // The count adds one for the local player; it is cut to 68 units at half scale and
            // right-aligned 4 units from the edge.
            String count = Tr.t("ui.calls.group_players", others.size() + 1);
            c.text(c.fit(count, 68, 0.5f), W - 4 - Math.min(68, c.width(count, 0.5f)), 4, 0.5f, MUTED);
        }

        // Les vignettes : on essaie toutes les grilles de 1 à n colonnes et on garde celle qui
        // donne les vignettes les plus larges dans la place disponible.
        int ax = 3, ay = 13, aw = W - 6, ah = 109, gap = 3;
        // Trace for n = 3 in the 94 × 109 area: one column gives min(94, 34 × 16 / 9) = 60, two
        // give 45 and three give 29, so one column of 60 × 33 tiles wins. Ties keep fewer columns
        // because only a strictly wider tile replaces the best.
        int n = others.size(), cols = 1, tw = 0;
        for (int k = 1; k <= n; k++) {
            int r = (n + k - 1) / k;
            int w = Math.min((aw - gap * (k - 1)) / k, ((ah - gap * (r - 1)) / r) * 16 / 9);
            if (w > tw) { tw = w; cols = k; }
        }
        int th = tw * 9 / 16;
        int rows = (n + cols - 1) / cols;
        int gh = rows * th + (rows - 1) * gap;
        // Centres the grid vertically; in the trace above gh = 105, so y0 = 13 + 2 = 15.
        int y0 = ay + (ah - gh) / 2;
        for (int i = 0; i < n; i++) {
            int row = i / cols;
            // The last row may hold fewer tiles, and its own width is used so that row is centred
            // rather than left-aligned.
            int inRow = row == rows - 1 ? n - row * cols : cols;
            int rowW = inRow * tw + (inRow - 1) * gap;
            int x = ax + (aw - rowW) / 2 + (i % cols) * (tw + gap);
            int y = y0 + row * (th + gap);
            tile(c, others.get(i), x, y, tw, th);
        }

        // Le bouton du micro, puis celui pour raccrocher.
        int by = 128;
        // Button bodies are on layer 1 and the rectangle strokes of their icons on layer 2, so the
        // icons draw over them.
        c.fill(5, by, 25, by + 18, BUTTON, 1);
        c.fill(13, by + 4, 17, by + 11, TEXT, 2);
        c.fill(11, by + 8, 12, by + 13, TEXT, 2);
        c.fill(18, by + 8, 19, by + 13, TEXT, 2);
        c.fill(11, by + 13, 19, by + 14, TEXT, 2);
        c.fill(14.5f, by + 14, 15.5f, by + 16, TEXT, 2);
        c.fill(28, by, 54, by + 18, REDSTONE, 1);
        c.fill(33, by + 7, 49, by + 10, TEXT, 2);
        c.fill(33, by + 10, 37, by + 12, TEXT, 2);
        c.fill(45, by + 10, 49, by + 12, TEXT, 2);

        // Notre caméra en encadré, en 16/9 ; sans image, notre tête et son état.
        int sw = 40, sh = sw * 9 / 16, sx = W - 3 - sw, sy = H - 3 - sh;
        c.fill(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1, BRASS, 1);
        c.fill(sx, sy, sx + sw, sy + sh, TILE, 2);
        ResourceLocation mine = VideoCall.localTexture();
        // With no local texture, the skin head and a status are shown instead: the camera-off text
        // in OFF mode, otherwise an ellipsis.
        if (mine != null) {
            c.image(mine, sx, sy, sx + sw, sy + sh, 0, 0, 1, 1, 3);
        } else {
            c.face(ClientPhoneState.me, sx + sw / 2f - 6, sy + 2, 12, 3);
            String off = VideoCall.mode == VideoCall.Mode.OFF ? Tr.t("ui.calls.camera_off") : "…";
            c.text(c.fit(off, sw - 4, 0.5f), sx + 2, sy + sh - 5, 0.5f, MUTED);
        }
    }

    /** Une vignette : l'image du correspondant, ou à défaut sa tête et son état. */
    private static void tile(Canvas c, Packets.Party p, int x, int y, int w, int h) {
        c.fill(x - 1, y - 1, x + w + 1, y + h + 1, FRAME, 1);
        c.fill(x, y, x + w, y + h, TILE, 2);

        // Remote video is looked up only for parties that have joined; the others fall through to
        // the head and status.
        ResourceLocation pic = p.joined() ? VideoCall.remoteTexture(p.uuid()) : null;
        if (pic != null) {
            c.image(pic, x, y, x + w, y + h, 0, 0, 1, 1, 3);
        } else {
            // The head is 45% of the tile height, capped at 24, centred, and lifted 2 units to
            // leave room for the status line at the bottom.
            float hs = Math.min(h * 0.45f, 24);
            c.face(p.uuid(), x + (w - hs) / 2f, y + (h - hs) / 2f - 2, hs, 3);
            // Status priority: not joined shows ringing, then camera off, then waiting for video.
            String st = !p.joined() ? Tr.t("ui.calls.ringing")
                    : VideoCall.remoteOff(p.uuid()) ? Tr.t("ui.calls.camera_off") : Tr.t("ui.calls.waiting_video");
            c.text(c.fit(st, w - 4, 0.5f), x + 2, y + h - 5, 0.5f, MUTED);
        }

        // The dark name band on layer 4 covers the top of the image on layer 3; tiles under 20
        // units tall skip it.
        if (h >= 20) {
            c.fill(x, y, x + w, y + 6, 0x99000000, 4);
            c.text(c.fit(p.name(), w - 4, 0.5f), x + 2, y + 1, 0.5f, TEXT);
        }
    }

    /**
     * La surface où l'on dessine : l'origine au coin de l'écran et une unité par pixel.
     */
    private record Canvas(Matrix4f m, net.minecraft.client.renderer.MultiBufferSource buffers, Font font) {
        /** Écart de profondeur entre deux couches. */
        private static final float LAYER = 0.4f;

        /**
         * Emits one quad with corners (x0,y0), (x0,y1), (x1,y1), (x1,y0) at depth z × LAYER, using
         * the constant LIGHT.
         */
        void fill(float x0, float y0, float x1, float y1, int argb, int z) {
            VertexConsumer v = buffers.getBuffer(RenderType.textBackground());
            float zz = z * LAYER;
            v.addVertex(m, x0, y0, zz).setColor(argb).setLight(LIGHT);
            v.addVertex(m, x0, y1, zz).setColor(argb).setLight(LIGHT);
            v.addVertex(m, x1, y1, zz).setColor(argb).setLight(LIGHT);
            v.addVertex(m, x1, y0, zz).setColor(argb).setLight(LIGHT);
        }

        /**
         * Same quad as fill, but with u/v mapped to the corners and a white tint so the texture
         * colours are unchanged; draw passes 0 to 1 to show the whole texture.
         */
        void image(ResourceLocation tex, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int z) {
            VertexConsumer v = buffers.getBuffer(RenderType.text(tex));
            float zz = z * LAYER;
            v.addVertex(m, x0, y0, zz).setColor(0xFFFFFFFF).setUv(u0, v0).setLight(LIGHT);
            v.addVertex(m, x0, y1, zz).setColor(0xFFFFFFFF).setUv(u0, v1).setLight(LIGHT);
            v.addVertex(m, x1, y1, zz).setColor(0xFFFFFFFF).setUv(u1, v1).setLight(LIGHT);
            v.addVertex(m, x1, y0, zz).setColor(0xFFFFFFFF).setUv(u1, v0).setLight(LIGHT);
        }

        /** La tête du joueur tirée de son skin, avec la couche du dessus. */
        void face(UUID who, float x, float y, float size, int z) {
            ResourceLocation skin = PlayerHeads.skinTexture(who);
            // The second quad, one layer further, is the skin's overlay layer, so it covers the
            // base face.
            image(skin, x, y, x + size, y + size, 0.125f, 0.125f, 0.25f, 0.25f, z);
            image(skin, x, y, x + size, y + size, 0.625f, 0.125f, 0.75f, 0.25f, z + 1);
        }

        void text(String s, float x, float y, float scale, int argb) {
            // Text sits at depth 2 whatever the layers, past the deepest fill layer (4 × 0.4 =
            // 1.6), and is scaled only in x and y.
            Matrix4f t = new Matrix4f(m).translate(x, y, 2f).scale(scale, scale, 1);
            font.drawInBatch(s, 0, 0, argb, false, t, buffers,
                    Font.DisplayMode.NORMAL, 0, LIGHT);
        }

        float width(String s, float scale) {
            return font.width(s) * scale;
        }

        String fit(String s, float w, float scale) {
            if (width(s, scale) <= w) return s;
            // The cut is measured in unscaled font units: w = 68 at scale 0.5 allows 136 units,
            // minus the ellipsis width, before the ellipsis is appended.
            return font.plainSubstrByWidth(s, (int) (w / scale) - font.width("…")) + "…";
        }
    }
}
