/* Stand-in for Minecraft's ByteBufCodecs: stream codecs for plain values over any Netty ByteBuf. */
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxChars) {
        return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, maxChars), buf -> Utf8String.read(buf, maxChars));
    }

    /** A VarInt count (at most maxSize) then each key and value. */
    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec, int maxSize) {
        return StreamCodec.of((buf, map) -> {
            // This throws IllegalStateException, where Minecraft's codec throws Netty's
            // EncoderException.
            if (map.size() > maxSize) throw new IllegalStateException("Map too big: " + map.size() + ", max " + maxSize);
            VarInt.write(buf, map.size());
            map.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int n = VarInt.read(buf);
            // This throws IllegalStateException, where Minecraft's codec throws Netty's
            // DecoderException.
            if (n < 0 || n > maxSize) throw new IllegalStateException("Map too big: " + n + ", max " + maxSize);
            M map = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) {
                K k = keyCodec.decode(buf);
                map.put(k, valueCodec.decode(buf));
            }
            return map;
        });
    }
}
