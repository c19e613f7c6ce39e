/* Stand-in for Minecraft's byte, int and long array NBT tags: one class keyed by type id. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ArrayTag implements Tag {
    private final byte id;
    /** A byte[], int[] or long[] matching the id. */
    private final Object array;

    public ArrayTag(byte[] bytes) {
        this(TAG_BYTE_ARRAY, bytes);
    }

    public ArrayTag(int[] ints) {
        this(TAG_INT_ARRAY, ints);
    }

    public ArrayTag(long[] longs) {
        this(TAG_LONG_ARRAY, longs);
    }

    private ArrayTag(int id, Object array) {
        this.id = (byte) id;
        this.array = array;
    }

    public int[] getAsIntArray() {
        return array instanceof int[] i ? i : new int[0];
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        if (array instanceof byte[] b) return new ArrayTag(b.clone());
        if (array instanceof int[] i) return new ArrayTag(i.clone());
        return new ArrayTag(((long[]) array).clone());
    }

    @Override
    public String getAsString() {
        // Gives plain list text such as [1, 2, 3], unlike Minecraft's array tags, whose text is
        // SNBT with a type prefix such as [I;1,2,3].
        if (array instanceof byte[] b) return Arrays.toString(b);
        if (array instanceof int[] i) return Arrays.toString(i);
        return Arrays.toString((long[]) array);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        if (array instanceof byte[] b) {
            out.writeInt(b.length);
            out.write(b);
        } else if (array instanceof int[] a) {
            out.writeInt(a.length);
            for (int v : a) out.writeInt(v);
        } else {
            long[] a = (long[]) array;
            out.writeInt(a.length);
            for (long v : a) out.writeLong(v);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag t && t.id == id && Arrays.deepEquals(new Object[] {array}, new Object[] {t.array});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {array});
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
