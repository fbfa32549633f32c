// Stand-in for Minecraft's NbtIo: reads and writes a CompoundTag as uncompressed NBT (host use: SavedData files).
package net.minecraft.nbt;

import java.io.*;
import java.util.Map;

public class NbtIo {
    public static void write(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            payload(tag, out);
        }
    }

    /** The tag in the file, or null when there is no such file. */
    public static CompoundTag read(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("root tag must be a compound: " + file);
            in.readUTF();
            return (CompoundTag) payload(Tag.TAG_COMPOUND, in);
        }
    }

    private static void payload(Tag tag, DataOutputStream out) throws IOException {
        if (tag instanceof CompoundTag c) {
            for (Map.Entry<String, Tag> e : c.tags.entrySet()) {
                out.writeByte(e.getValue().m_7060_());
                out.writeUTF(e.getKey());
                payload(e.getValue(), out);
            }
            out.writeByte(Tag.TAG_END);
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.type);
            out.writeInt(l.size());
            for (Tag t : l) payload(t, out);
        } else if (tag instanceof IntArrayTag a) {
            out.writeInt(a.data.length);
            for (int i : a.data) out.writeInt(i);
        } else {
            Object v = ((ValueTag) tag).value;
            switch (tag.m_7060_()) {
                case Tag.TAG_BYTE -> out.writeByte((Byte) v);
                case Tag.TAG_SHORT -> out.writeShort((Short) v);
                case Tag.TAG_INT -> out.writeInt((Integer) v);
                case Tag.TAG_LONG -> out.writeLong((Long) v);
                case Tag.TAG_FLOAT -> out.writeFloat((Float) v);
                case Tag.TAG_DOUBLE -> out.writeDouble((Double) v);
                case Tag.TAG_STRING -> out.writeUTF((String) v);
                case Tag.TAG_BYTE_ARRAY -> { byte[] b = (byte[]) v; out.writeInt(b.length); out.write(b); }
                case Tag.TAG_LONG_ARRAY -> { long[] a = (long[]) v; out.writeInt(a.length); for (long x : a) out.writeLong(x); }
                default -> throw new IOException("unknown tag type " + tag.m_7060_());
            }
        }
    }

    /**
     * Nesting depth has no limit here, while Minecraft's reader rejects tags nested deeper than
     * 512.
     */
    private static Tag payload(byte type, DataInputStream in) throws IOException {
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    c.tags.put(key, payload(t, in));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                ListTag l = new ListTag();
                byte t = in.readByte();
                for (int i = in.readInt(); i > 0; i--) l.add(payload(t, in));
                return l;
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_BYTE -> { return new ValueTag(type, in.readByte()); }
            case Tag.TAG_SHORT -> { return new ValueTag(type, in.readShort()); }
            case Tag.TAG_INT -> { return new ValueTag(type, in.readInt()); }
            case Tag.TAG_LONG -> { return new ValueTag(type, in.readLong()); }
            case Tag.TAG_FLOAT -> { return new ValueTag(type, in.readFloat()); }
            case Tag.TAG_DOUBLE -> { return new ValueTag(type, in.readDouble()); }
            case Tag.TAG_STRING -> { return new ValueTag(type, in.readUTF()); }
            case Tag.TAG_BYTE_ARRAY -> { byte[] b = new byte[in.readInt()]; in.readFully(b); return new ValueTag(type, b); }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new ValueTag(type, a);
            }
            default -> throw new IOException("unknown tag type " + type);
        }
    }
}
