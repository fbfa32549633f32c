// Stand-in for Minecraft's BlockPos: an immutable block position (plus its mutable cursor), only what The Tilted calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }

    // 26 bits x, 26 bits z, 12 bits y, as a packed long
    public long m_121878_() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }
    public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }
    public BlockPos m_7494_() { return m_7918_(0, 1, 0); }
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
    public BlockPos m_7495_() { return m_7918_(0, -1, 0); }
    public BlockPos m_7949_() { return this; }
    public MutableBlockPos m_122032_() { return new MutableBlockPos(x, y, z); }

    /** Every position in the box between two corners (inclusive), as fresh immutable positions. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.x, b.x), y0 = Math.min(a.y, b.y), z0 = Math.min(a.z, b.z);
        int sx = Math.abs(a.x - b.x) + 1, sy = Math.abs(a.y - b.y) + 1, sz = Math.abs(a.z - b.z) + 1;
        long total = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            long i;
            public boolean hasNext() { return i < total; }
            public BlockPos next() {
                if (i >= total) throw new NoSuchElementException();
                long n = i++;
                // Order here is x fastest, then z, then y, so a 2×2×2 box gives y0 for its first
                // four; Minecraft steps x, then y, then z, and reuses one mutable position.
                return new BlockPos(x0 + (int) (n % sx), y0 + (int) (n / sx / sz), z0 + (int) (n / sx % sz));
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_142448_(int y) { this.y = y; return this; }
        public MutableBlockPos m_122173_(Direction d) { x += d.m_122429_(); y += d.m_122430_(); z += d.m_122431_(); return this; }
        @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
