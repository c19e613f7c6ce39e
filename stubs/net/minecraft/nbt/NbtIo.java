/*
 * Stand-in for Minecraft's NbtIo: reads and writes a root CompoundTag in the NBT binary layout
 * (type byte, UTF name, payload; compounds end with a 0 byte; lists carry element type and count),
 * big-endian, gzip for the compressed forms.
 */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        // Creates any missing parent folders first. Minecraft's NbtIo.writeCompressed opens the
        // file without doing this, so there a missing folder makes the write fail.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.flush();
        data.close();
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound, got type " + id);
        in.readUTF();
        return (CompoundTag) readPayload(in, id, accounter, 0);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    static Tag readPayload(DataInput in, byte id, NbtAccounter acc, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deep");
        switch (id) {
            case Tag.TAG_BYTE: acc.accountBytes(1); return new NumericTag(id, in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(2); return new NumericTag(id, in.readShort());
            case Tag.TAG_INT: acc.accountBytes(4); return new NumericTag(id, in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(8); return new NumericTag(id, in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(4); return new NumericTag(id, in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(8); return new NumericTag(id, in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(2L + s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = length(in, acc, 1);
                byte[] b = new byte[n];
                in.readFully(b);
                return new ArrayTag(b);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[length(in, acc, 4)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new ArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[length(in, acc, 8)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new ArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int n = length(in, acc, 1);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(in, type, acc, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                // Charges 8 bytes per compound and 2 plus the name length per key, and other
                // payloads at their raw size. Minecraft's readers charge larger per-tag overheads;
                // a string, for one, counts two bytes per character plus a fixed amount. So the
                // same quota lets more data through here.
                acc.accountBytes(8);
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String name = in.readUTF();
                    acc.accountBytes(2L + name.length());
                    c.put(name, readPayload(in, t, acc, depth + 1));
                }
                return c;
            }
            default:
                throw new IOException("Unknown NBT tag type " + id);
        }
    }

    private static int length(DataInput in, NbtAccounter acc, int unit) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        acc.accountBytes(4L + (long) n * unit);
        return n;
    }
}
