/*
 * Edits where the notification card appears and at what size. init puts a sample Notifier.preview
 * in place so Notifier.render draws a real card, and render reads its box from Notifier.box as [x,
 * y, width, height] to draw the outline and the resize handle. A click chooses between resizing
 * and moving. Dragging writes NotifSettings.scale, or x and y as fractions from 0 to 1 of the free
 * space. Releasing the mouse or closing the screen saves, and closing also clears the preview and
 * returns to the parent screen.
 */
package fr.syvalio.client;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lets the player drag the notification card anywhere on screen, and scale it
 * with the corner handle. The drag is free but magnetised: near an edge the
 * card locks flush, so a card dropped "on the border" really rests on it.
 */
public final class PopupPlacementScreen extends Screen {
    /** Pull radius toward an edge, in pixels. */
    private static final int SNAP = 8;
    /** Size of the corner resize handle. */
    private static final int HANDLE = 7;

    private final Screen parent;
    /**
     * moving and resizing are set by mouseClicked, at most one per click, and both are cleared on
     * release; grabX/grabY hold the cursor's offset from the card's top-left corner.
     */
    private boolean moving;
    private boolean resizing;
    private double grabX;
    private double grabY;

    PopupPlacementScreen(Screen parent) {
        super(Component.translatable("syvalio.ui.popup.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // In a world the player's UUID is used; on the menus, where there is no player, the
        // account profile id is used instead.
        UUID me =
                minecraft.player != null
                        ? minecraft.player.getUUID()
                        : minecraft.getUser().getProfileId();
        // Sample popup shown while the player arranges the card.
        Notifier.preview =
                new Notifier.Popup(
                        NotifSettings.Kind.MESSAGE, me, "Alice", Tr.t("ui.popup.sample"));
        // The Reset and Done buttons sit side by side, 10 pixels below the centre with an 8 pixel
        // gap between them.
        int y = height / 2 + 10;
        addRenderableWidget(
                Button.builder(
                        Component.translatable("syvalio.ui.popup.reset"),
                        button -> NotifSettings.resetPopup())
                .bounds(width / 2 - 104, y, 100, 20)
                .build());
        addRenderableWidget(
                Button.builder(
                        Component.translatable("syvalio.ui.popup.done"),
                        button -> onClose())
                .bounds(width / 2 + 4, y, 100, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mx, int my, float partialTick) {
        // A translucent black layer dims whatever is behind the screen.
        graphics.fill(0, 0, width, height, 0x44000000);
        super.render(graphics, mx, my, partialTick);

        graphics.drawCenteredString(font, Tr.t("ui.popup.drag"), width / 2, height / 2 - 30, 0xFFE3B357);
        graphics.drawCenteredString(font, Tr.t("ui.popup.resize"), width / 2, height / 2 - 18,
                0xFFA8A69C);

        // The real card: this is what the player is arranging.
        Notifier.render(graphics, width, height);
        // The box is recomputed every frame because dragging changes the position and scale it is
        // built from.
        int[] box = Notifier.box(width, height);
        boolean hover = inside(mx, my, box);
        // The outline is drawn one pixel outside the card on every side.
        graphics.renderOutline(
                box[0] - 1, box[1] - 1, box[2] + 2, box[3] + 2,
                (hover || moving) ? 0xFFFFEB8C : 0x88FFFFFF);
        // Resize handle, bottom right.
        int hx = box[0] + box[2] - HANDLE;
        int hy = box[1] + box[3] - HANDLE;
        graphics.fill(hx, hy, hx + HANDLE, hy + HANDLE,
                (resizing || inHandle(mx, my, box)) ? 0xFFFFEB8C : 0xFFE3B357);
        // The scale is shown as a percentage, for example 1.25 becomes "125 %".
        graphics.drawCenteredString(
                font,
                Math.round(NotifSettings.scale * 100) + " %",
                width / 2,
                height / 2 - 6,
                0xFFE6E2D6);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mx, int my, float partialTick) {
        // In a world the game stays visible behind the card; the default background is drawn only
        // when there is no level.
        if (minecraft.level == null) super.renderBackground(graphics, mx, my, partialTick);
    }

    private static boolean inside(double mx, double my, int[] box) {
        return mx >= box[0] && my >= box[1] && mx < box[0] + box[2] && my < box[1] + box[3];
    }

    private static boolean inHandle(double mx, double my, int[] box) {
        // The handle's hit area reaches 2 pixels beyond the drawn square on each side, so it
        // extends slightly outside the card's corner.
        return mx >= box[0] + box[2] - HANDLE - 2
                && my >= box[1] + box[3] - HANDLE - 2
                && mx < box[0] + box[2] + 2
                && my < box[1] + box[3] + 2;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The buttons get the click first.
        if (super.mouseClicked(mx, my, button)) return true;
        int[] box = Notifier.box(width, height);
        // The handle is tested before the card because the two areas overlap at the corner.
        if (inHandle(mx, my, box)) {
            resizing = true;
            return true;
        }
        if (inside(mx, my, box)) {
            moving = true;
            // Keep the grab point under the cursor instead of snapping the
            // card's corner to it.
            grabX = mx - box[0];
            grabY = my - box[1];
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        int[] box = Notifier.box(width, height);
        if (resizing) {
            // The card's left edge stays put while its width follows the cursor.
            float w = (float) (mx - box[0]);
            // The scale is the dragged width over 168 pixels: a cursor 252 pixels right of the
            // left edge gives 1.5, and the result is clamped to the range 0.6 to 2.0.
            NotifSettings.scale = NotifSettings.clamp(w / 168f, 0.6f, 2.0f);
            // Keep the card's top-left corner where it was, expressed against
            // the free range of the resized card.
            int[] grown = Notifier.box(width, height);
            // The free range uses the newly scaled box, and the left and top edges lose the 4
            // pixel margin, so the corner stays put as the card grows.
            NotifSettings.x = fraction(box[0] - 4, width - grown[2] - 8);
            NotifSettings.y = fraction(box[1] - 4, height - grown[3] - 8);
            return true;
        }
        if (moving) {
            // The card glides freely, but near an edge it rests flush against it.
            double gx = mx - grabX;
            double gy = my - grabY;
            // The free space is the screen size minus the card and a 4 pixel margin on each side;
            // gx and gy are shifted into that same range below.
            int freeX = width - box[2] - 8;
            int freeY = height - box[3] - 8;
            gx -= 4;
            gy -= 4;
            // Within SNAP pixels of an edge the card locks flush against it: gx 5 becomes 0, and
            // anything past freeX - 8 becomes freeX. The same tests also catch values that fall
            // outside the range.
            if (gx < SNAP) gx = 0;
            if (gx > freeX - SNAP) gx = freeX;
            if (gy < SNAP) gy = 0;
            if (gy > freeY - SNAP) gy = freeY;
            NotifSettings.x = fraction(gx, freeX);
            NotifSettings.y = fraction(gy, freeY);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    private static float fraction(double pixels, int range) {
        // A range of zero or less, when the card is as large as the screen or larger, gives 0
        // instead of dividing by it; otherwise the fraction is clamped to 0..1.
        return range <= 0 ? 0 : NotifSettings.clamp((float) (pixels / range), 0f, 1f);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Settings are saved once per gesture, on release, not on every drag event.
        if (moving || resizing) {
            moving = false;
            resizing = false;
            NotifSettings.save();
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public void onClose() {
        NotifSettings.save();
        // Clearing the preview stops the sample card from being drawn once the player leaves.
        Notifier.preview = null;
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
