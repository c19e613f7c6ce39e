/* Stand-in for Minecraft's Utf8String: a string as a VarInt byte length then UTF-8 bytes, with a character limit. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class Utf8String {
    private Utf8String() {}

    public static String read(ByteBuf buf, int maxChars) {
        int bytes = VarInt.read(buf);
        // Throws a plain RuntimeException. Minecraft's Utf8String throws Netty's DecoderException
        // here, so handlers that catch that type miss these errors.
        if (bytes < 0 || bytes > maxChars * 3) throw new RuntimeException("String too long: " + bytes + " bytes, max " + maxChars * 3);
        if (bytes > buf.readableBytes()) throw new RuntimeException("String longer than the buffer: " + bytes);
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.skipBytes(bytes);
        if (s.length() > maxChars) throw new RuntimeException("String too long: " + s.length() + " chars, max " + maxChars);
        return s;
    }

    public static void write(ByteBuf buf, CharSequence s, int maxChars) {
        if (s.length() > maxChars) throw new RuntimeException("String too long: " + s.length() + " chars, max " + maxChars);
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, b.length);
        buf.writeBytes(b);
    }
}
