/*
 * Drives the game camera from the view the tablet screen wants. tick switches to third person and
 * remembers the previous camera type, restore puts it back, and the NeoForge angle and distance
 * handlers turn the camera and pull it back only while a view is placed in the camera app. Walking
 * also runs in two steps: walk polls the movement keys straight from the GLFW window into held,
 * and onMovementInput copies them into the player's input, so walk must run before the movement
 * event each tick. All state is static and shared by these entry points.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The tablet's lens viewpoints: while the tablet wants a view other than the
 * eyes, the game camera is switched to third person, and in the camera app it
 * is turned by the view's angle and pulled back by the zoom distance. The
 * camera app also lets the player walk with the movement keys.
 */
public final class FrontCamera {

    /**
     * Each angle is a yaw offset in degrees that onCameraAngles adds to the camera; EYES and BACK
     * add nothing.
     */
    public enum View {
        EYES(0f),
        BACK(0f),
        FRONT(180f),
        LEFT(135f),
        RIGHT(225f);

        final float angle;

        View(float angle) {
            this.angle = angle;
        }

        public String label() {
            // Looks up a translation key built from the lower-case constant name, e.g.
            // ui.camera.view.front.
            return Tr.t("ui.camera.view." + name().toLowerCase(Locale.ROOT));
        }

        public boolean thirdPerson() {
            return this != EYES;
        }

        /**
         * Cycles in declaration order and wraps around, so RIGHT leads back to EYES.
         */
        View next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    static View view = View.EYES;
    /**
     * Detached-camera distance applied by onCameraDistance; zoom keeps it between MIN_DISTANCE and
     * MAX_DISTANCE, and the starting value 4 already lies inside that range.
     */
    static float distance = 4f;

    /** Zoom limits for the detached camera. */
    static final float MIN_DISTANCE = 1.5f;
    static final float MAX_DISTANCE = 12f;

    /** Camera type saved the moment the lens was put on. */
    private static CameraType saved;

    /** View being applied to the camera by the angle/distance events; tick() owns it. */
    private static View placed;

    private FrontCamera() {
    }

    /**
     * Follows the view the tablet screen wants: any view but the eyes switches
     * to third person (saving the previous camera type), and no view restores it.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // want is null when there is no player or the screen is not the tablet. EYES is folded
        // into null below, so choosing the eyes view restores the camera exactly as leaving the
        // tablet does.
        View want = mc.player == null ? null
                : mc.screen instanceof TabletScreen t ? t.wantedView() : null;
        boolean photo = mc.screen instanceof TabletScreen t && t.app == TabletScreen.App.CAMERA;
        if (want == View.EYES) want = null;
        if (want != null) {
            // Saved only while nothing is saved yet, so later ticks can't overwrite the player's
            // own camera type with the third-person type set here.
            if (saved == null) saved = mc.options.getCameraType();
            // the camera app keeps the back camera and turns it by the view's
            // angle; elsewhere only the back view keeps the back camera
            CameraType type = photo || want == View.BACK
                    ? CameraType.THIRD_PERSON_BACK : CameraType.THIRD_PERSON_FRONT;
            // Setting the type only on change avoids re-applying it every tick.
            if (mc.options.getCameraType() != type) mc.options.setCameraType(type);
            // The angle and distance overrides apply only in the camera app; elsewhere placed is
            // cleared and the plain third-person camera stays.
            placed = photo ? want : null;
        } else if (saved != null) restore();
    }

    /** Puts back the saved camera type. */
    static void restore() {
        // Cleared before the saved check, so the event handlers stop turning the camera even when
        // nothing was saved.
        placed = null;
        if (saved == null) return;
        Minecraft.getInstance().options.setCameraType(saved);
        saved = null;
    }

    public static boolean active() {
        return saved != null;
    }

    /** Scroll while the lens is on: slides the camera in or out. */
    static void zoom(double steps) {
        // Each scroll step moves the camera 0.5. From 4, two steps up give 3, and twenty steps
        // down give 14, which is clamped to 12.
        distance = Mth.clamp(distance - (float) steps * 0.5f, MIN_DISTANCE, MAX_DISTANCE);
    }

    /**
     * Turns the camera by the placed view's angle; every view but the back one
     * also has its pitch mirrored.
     */
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles e) {
        View v = placed;
        // EYES never gets here because tick folds it into null, so the pitch flip applies to
        // FRONT, LEFT and RIGHT.
        if (v == null || saved == null) return;
        e.setYaw(e.getYaw() + v.angle);
        if (v != View.BACK) e.setPitch(-e.getPitch());
    }

    /** The detached camera pulls back the zoom distance. */
    static void onCameraDistance(CalculateDetachedCameraDistanceEvent e) {
        if (placed == null || saved == null) return;
        e.setDistance(distance);
    }

    /**
     * The order here fixes what each held index means in onMovementInput: 0 up, 1 down, 2 left, 3
     * right, 4 jump, 5 sneak, 6 sprint. held must stay the same length.
     */
    private static KeyMapping[] moveKeys(Minecraft mc) {
        Options o = mc.options;
        return new KeyMapping[]
                {o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyJump, o.keyShift, o.keySprint};
    }

    /**
     * Test rig: force forward to be held whenever the player walks in the
     * camera app.
     */
    static boolean testForward = false;

    /**
     * Movement keys, bindings read live and polled directly from the window
     * while the camera app is on screen.
     */
    private static final boolean[] held = new boolean[7];

    /**
     * Set by walk and read by onMovementInput. When false, the event leaves the game's own input
     * untouched.
     */
    private static boolean walking;

    static void walk() {
        Minecraft mc = Minecraft.getInstance();
        // a focused text field keeps the keyboard to itself
        walking = mc.player != null
                && mc.screen instanceof TabletScreen t
                && t.app == TabletScreen.App.CAMERA
                && !ClientPhoneState.demo
                && !(t.getFocused() instanceof EditBox);
        // Clearing held keeps keys captured on an earlier tick from being replayed once walking
        // ends.
        if (!walking) {
            Arrays.fill(held, false);
            return;
        }
        long win = mc.getWindow().getWindow();
        KeyMapping[] keys = moveKeys(mc);
        for (int i = 0; i < keys.length; i++) {
            InputConstants.Key k = keys[i].getKey();
            // Unbound keys read as not held. Keyboard keys and mouse buttons are polled from the
            // window, and any other key type counts as released.
            held[i] = k.getValue() != InputConstants.UNKNOWN.getValue() && switch (k.getType()) {
                case KEYSYM -> InputConstants.isKeyDown(win, k.getValue());
                case MOUSE -> GLFW.glfwGetMouseButton(win, k.getValue()) == GLFW.GLFW_PRESS;
                default -> false;
            };
        }
    }

    /** While walking in the camera app, the polled keys drive the player's movement input. */
    static void onMovementInput(MovementInputUpdateEvent e) {
        if (!walking || !(e.getEntity() instanceof LocalPlayer player)) return;
        Input in = e.getInput();
        in.up = held[0] || testForward;
        in.down = held[1];
        in.left = held[2];
        in.right = held[3];
        in.jumping = held[4];
        in.shiftKeyDown = held[5];
        // Opposite keys cancel: up alone gives 1, down alone -1, and both or neither 0.
        // leftImpulse follows the same rule.
        in.forwardImpulse = in.up == in.down ? 0f : in.up ? 1f : -1f;
        in.leftImpulse = in.left == in.right ? 0f : in.left ? 1f : -1f;
        if (player.isMovingSlowly()) {
            // moving slowly scales the impulses by the sneaking speed
            float f = (float) player.getAttributeValue(Attributes.SNEAKING_SPEED);
            in.forwardImpulse *= f;
            in.leftImpulse *= f;
        }
        // A sprint starts only with the sprint key and forward held, no item in use and a food
        // level above 6. This method only starts sprinting and never stops it.
        if (held[6] && in.up && !player.isSprinting()
                && !player.isUsingItem()
                && player.getFoodData().getFoodLevel() > 6) {
            player.setSprinting(true);
        }
    }
}
