/*
 * Stand-in for Minecraft's FriendlyByteBuf: a Netty ByteBuf (a view sharing the wrapped buffer's
 * bytes) with the game's helpers: VarInt/VarLong (7 bits a byte, high bit = more), UTF-8 strings
 * with a VarInt byte length and a character limit, UUIDs as two longs, packed BlockPos, byte
 * arrays with a limit, NBT and ids.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(this);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(this, value);
        return this;
    }

    public String readUtf(int maxChars) {
        return Utf8String.read(this, maxChars);
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String s, int maxChars) {
        Utf8String.write(this, s, maxChars);
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public byte[] readByteArray(int max) {
        int n = readVarInt();
        if (n < 0 || n > max) throw new RuntimeException("ByteArray with size " + n + " is bigger than allowed " + max);
        byte[] b = new byte[n];
        readBytes(b);
        return b;
    }

    public FriendlyByteBuf writeByteArray(byte[] b) {
        writeVarInt(b.length);
        writeBytes(b);
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    /** A compound, or null (written as a single 0 byte). */
    public CompoundTag readNbt() {
        if (getByte(readerIndex()) == 0) {
            readByte();
            return null;
        }
        try {
            return NbtIo.read(new ByteBufInputStream(this), NbtAccounter.create(2097152L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            // NbtIo.write puts an empty root name (two zero length bytes) after the type byte, and
            // readNbt expects it back. Minecraft's FriendlyByteBuf sends the root tag with no
            // name, so these bytes do not match the game's.
            NbtIo.write(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }
}
