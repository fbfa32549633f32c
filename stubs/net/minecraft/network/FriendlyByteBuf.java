// Stand-in for Minecraft's FriendlyByteBuf: a growable big-endian byte buffer (no netty), only what The Tilted calls.
package net.minecraft.network;

import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writer, reader;

    public FriendlyByteBuf() {}

    private void put(long v, int bytes) {
        if (writer + bytes > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writer + bytes));
        for (int i = bytes - 1; i >= 0; i--) data[writer++] = (byte) (v >>> (i * 8));
    }
    private long take(int bytes) {
        if (reader + bytes > writer) throw new IndexOutOfBoundsException("read past end of buffer");
        long v = 0;
        for (int i = 0; i < bytes; i++) v = v << 8 | (data[reader++] & 0xFF);
        return v;
    }

    public FriendlyByteBuf writeByte(int v) { put(v, 1); return this; }
    public FriendlyByteBuf writeBoolean(boolean v) { put(v ? 1 : 0, 1); return this; }
    public FriendlyByteBuf writeFloat(float v) { put(Float.floatToIntBits(v), 4); return this; }
    public FriendlyByteBuf writeDouble(double v) { put(Double.doubleToLongBits(v), 8); return this; }
    public byte readByte() { return (byte) take(1); }
    public boolean readBoolean() { return take(1) != 0; }
    public float readFloat() { return Float.intBitsToFloat((int) take(4)); }
    public double readDouble() { return Double.longBitsToDouble(take(8)); }

    /** Writes an int as a variable-length quantity, 7 bits a byte. */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) { put(v & 0x7F | 0x80, 1); v >>>= 7; }
        put(v, 1);
        return this;
    }
    public int m_130242_() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
            // A VarInt that runs too long throws IllegalStateException here, where Minecraft
            // throws a plain RuntimeException.
            if (shift >= 28) throw new IllegalStateException("VarInt too big");
        }
    }

    public FriendlyByteBuf m_130077_(UUID id) { put(id.getMostSignificantBits(), 8); put(id.getLeastSignificantBits(), 8); return this; }
    public UUID m_130259_() { return new UUID(take(8), take(8)); }

    public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
}
