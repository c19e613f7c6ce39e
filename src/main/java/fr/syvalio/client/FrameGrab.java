/*
 * Captures a downscaled copy of the main framebuffer without stalling rendering. start blits the
 * chosen screen area into a small W×H target, queues an asynchronous glReadPixels into a
 * pixel-pack buffer and sets a fence. poll, called once per frame, checks that fence and then maps
 * the buffer, converts it to 0xRRGGBB ints and hands them to the stored consumer. Only one capture
 * is in flight at a time, since fence, startedAt and then are shared static state. The target and
 * buffer are created once on first use, and every call must run on the render thread.
 */
package fr.syvalio.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

/**
 * Reads a 16:9 area of the main framebuffer, scaled to {@link #W}×{@link #H}, into a CPU pixel array.
 *
 * <p>A scaled blit plus {@code glReadPixels} into a pixel-pack buffer, guarded by a fence and read
 * back on a later frame by {@link #poll()}, so the GPU is not stalled.
 */
final class FrameGrab {

    /** A fixed capture size, so what goes through the CPU is not the whole screen. */
    static final int W = 640;
    static final int H = 360;

    /** Past this, the pending read is dropped without calling back. */
    private static final long TIMEOUT_MS = 2000;

    private static RenderTarget small;
    private static int buffer;

    private static long fence;
    private static long startedAt;
    private static Consumer<int[]> then;

    private FrameGrab() {}

    /**
     * A nonzero fence means a capture is pending; start ignores new requests until poll clears it.
     */
    static boolean busy() {
        return fence != 0;
    }

    /** The centred 16:9 area of the screen. */
    static void start(Consumer<int[]> done) {
        start(done, 0);
    }

    /**
     * @param side 0 for the centred 16:9 area; negative or positive for a smaller crop at the
     *             bottom left or bottom right.
     */
    static void start(Consumer<int[]> done, int side) {
        if (busy()) return;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

        // The target and the 921,600-byte buffer (640 × 360 × 4) are made on the first capture and
        // kept for later ones.
        if (small == null) {
            small = new TextureTarget(W, H, false, Minecraft.ON_OSX);
            buffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
            GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, W * H * 4L, GL15.GL_STREAM_READ);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        }

        // The screen rectangle, inside the framebuffer's own box.
        int fw = main.width;
        int fh = main.height;
        int cw = fw;
        // Fits the largest 16:9 box into the framebuffer: 1920×1200 gives 1920×1080 at cy = 60;
        // 2560×1080 gives ch = 1440 > 1080, so it becomes 1920×1080 at cx = 320.
        int ch = fw * H / W;
        if (ch > fh) {
            ch = fh;
            cw = fh * W / H;
        }
        int cx = (fw - cw) / 2;
        int cy = (fh - ch) / 2;

        if (side != 0) {
            // A side crop keeps 60% of that width, e.g. 1920 becomes 1152×648, flush with the left
            // or right edge and lifted 2% of the height off the bottom.
            cw = Math.round(cw * SIDE_KEEP);
            ch = cw * H / W;
            cx = side < 0 ? 0 : fw - cw;
            cy = Math.round(fh * 0.02F);
        }

        // A scissor would clip the blit.
        RenderSystem.disableScissor();
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, small.frameBufferId);
        // The destination rows run from H to 0, flipping the image, so the first row read back is
        // the top of the screen and px[0] is the top-left pixel.
        GL30.glBlitFramebuffer(cx, cy, cx + cw, cy + ch, 0, H, W, 0, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, small.frameBufferId);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
        // Tightly packed rows from the start of the buffer.
        RenderSystem.pixelStore(GL11.GL_PACK_ALIGNMENT, 4);
        RenderSystem.pixelStore(GL11.GL_PACK_ROW_LENGTH, 0);
        RenderSystem.pixelStore(GL11.GL_PACK_SKIP_PIXELS, 0);
        RenderSystem.pixelStore(GL11.GL_PACK_SKIP_ROWS, 0);
        // With a pack buffer bound, the last argument is an offset into it, so the call queues the
        // copy and returns without waiting for the pixels.
        GL11.glReadPixels(0, 0, W, H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, 0L);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);

        fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        startedAt = System.currentTimeMillis();
        then = done;

        // Leave the framebuffer bindings exactly as we found them.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
    }

    /** The width of a side crop, as a share of the centred area's width. */
    static final float SIDE_KEEP = 0.60f;

    /** Polled once a frame; hands the pixels over when they are there. */
    static void poll() {
        if (fence == 0) return;
        // A zero timeout makes this a query that never blocks.
        int state = GL32.glClientWaitSync(fence, 0, 0);
        boolean ready = state == GL32.GL_ALREADY_SIGNALED || state == GL32.GL_CONDITION_SATISFIED;
        // Not ready and still under two seconds: try again next frame.
        if (!ready && System.currentTimeMillis() - startedAt < TIMEOUT_MS) return;

        GL32.glDeleteSync(fence);
        fence = 0;
        // The consumer is taken and cleared before it is called, and the fence is already zero, so
        // the callback may start a new capture.
        Consumer<int[]> done = then;
        then = null;
        if (!ready) return;

        int[] px = null;
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, buffer);
        // If mapping fails, no pixels are built and the consumer is not called.
        ByteBuffer b = GL15.glMapBuffer(GL21.GL_PIXEL_PACK_BUFFER, GL15.GL_READ_ONLY, W * H * 4L, null);
        if (b != null) {
            px = new int[W * H];
            for (int i = 0, o = 0; i < px.length; i++, o += 4) {
                // RGBA bytes to 0xRRGGBB, alpha dropped.
                px[i] = (b.get(o) & 0xFF) << 16
                        | (b.get(o + 1) & 0xFF) << 8
                        | (b.get(o + 2) & 0xFF);
            }
            GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        if (px != null) done.accept(px);
    }
}
