/*
 * Tracks where a player spends time as heat in 8-block cells per dimension, and derives one base
 * center from the hottest cluster. addTime and slept add heat, and decay shrinks heat and drops
 * cold cells. recompute turns the current cells into center and dimension. addTime and decay do
 * not recompute, so center changes only after slept, load or an explicit recompute call. save and
 * load round-trip cells and bed positions as NBT; load filters bad cells and recomputes at the
 * end.
 */
package dev.dalbenor.thetilted.director;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Per player-base heat model. Positions are quantized to 8-block cells so movement creates stable predictions without storing raw history. */
public final class BaseMemory {
    /**
     * The key uses only the coordinates stored in sumX and sumZ. The coordinate summed into sumY
     * is averaged but never keys a cell, so positions that differ only in it share a cell.
     */
    private static final int CELL = 8;
    // Per-dimension cap on tracked cells; the coldest quarter is pruned when exceeded.
    private static final int MAX_CELLS = 384;
    /**
     * A single sleep exceeds MIN_HEAT on its own, so one slept call with no other heat is enough
     * for recompute to set a center.
     */
    public static final float SLEEP_HEAT = 900;
    public static final float DECAY_PER_MINUTE = 0.9986f;
    /**
     * Threshold on the neighbour-weighted score, not on raw cell heat: a cell of 500 with one
     * neighbour of 300 scores 500 + 150 = 650 and qualifies.
     */
    private static final float MIN_HEAT = 600;
    /**
     * Maps each dimension to its cells, keyed by the packed long from key().
     */
    private final Map<ResourceKey<Level>, Long2ObjectMap<Cell>> heat = new HashMap<>();
    /**
     * Last bed per dimension, kept apart from the cells so decay and pruning never remove it.
     */
    private final Map<ResourceKey<Level>, BlockPos> beds = new HashMap<>();
    /**
     * Dimension of the last chosen center; it is not reset when recompute clears center, so bed()
     * keeps reading that dimension's bed.
     */
    private ResourceKey<Level> dimension = Level.f_46428_;
    @Nullable private BlockPos center;

    /**
     * Heat plus a heat-weighted sum of positions; dividing the sums by weight gives the mean
     * position of the time spent in the cell. heat drives ranking and pruning, weight only the
     * averaging.
     */
    private static final class Cell {
        float heat;
        double sumX;
        double sumY;
        double sumZ;
        double weight;
    }

    /**
     * Weights each coordinate by amount, so 10 at one position and 30 at another puts the mean
     * three quarters of the way toward the second. Pruning runs right after insertion, so a new
     * low-heat cell can itself be among those dropped.
     */
    public void addTime(ResourceKey<Level> dim, BlockPos pos, float amount) {
        Long2ObjectMap<Cell> m = heat.computeIfAbsent(dim, k -> new Long2ObjectOpenHashMap<>());
        Cell c = m.computeIfAbsent(key(pos), k -> new Cell());
        c.heat += amount;
        c.sumX += pos.m_123341_() * amount;
        c.sumY += pos.m_123342_() * amount;
        c.sumZ += pos.m_123343_() * amount;
        c.weight += amount;
        if (m.size() > MAX_CELLS) prune(m);
    }

    /**
     * Stores bedPos.m_7949_() as this dimension's bed and recomputes at once, so the center
     * reflects the sleep before the call returns.
     */
    public void slept(ResourceKey<Level> dim, BlockPos bedPos) {
        addTime(dim, bedPos, SLEEP_HEAT);
        beds.put(dim, bedPos.m_7949_());
        recompute();
    }

    /**
     * Scaling heat, weight and every sum by one factor leaves each cell's mean position unchanged;
     * cells below heat 1 are removed, and empty per-dimension maps stay. Called repeatedly with
     * DECAY_PER_MINUTE, a lone 900-heat cell falls below MIN_HEAT after about 290 calls.
     */
    public void decay(float factor) {
        for (Long2ObjectMap<Cell> cells : heat.values()) {
            cells.values().forEach(c -> { c.heat *= factor; c.weight *= factor; c.sumX *= factor; c.sumY *= factor; c.sumZ *= factor; });
            cells.long2ObjectEntrySet().removeIf(e -> e.getValue().heat < 1);
        }
    }

    public void recompute() {
        Cell best = null;
        ResourceKey<Level> bestDim = null;
        double bestHeat = 0;
        long bestKey = 0;
        for (var dim : heat.entrySet()) {
            Long2ObjectMap<Cell> cells = dim.getValue();
            for (var e : cells.long2ObjectEntrySet()) {
                double score = e.getValue().heat;
                int cx = (int) (e.getLongKey() >> 32);
                int cz = (int) e.getLongKey();
                // Adds half the heat of each of the eight surrounding cells, so a cluster beats an
                // isolated cell of equal heat; neighbour keys use the same packing as key().
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    Cell n = cells.get(((long) (cx + dx) << 32) | ((cz + dz) & 0xffffffffL));
                    if (n != null) score += n.heat * 0.5f;
                }
                // Tie-break for equal scores: lower dimension id first, then lower cell key within
                // one dimension, so the winner does not depend on hash iteration order. The first
                // cell seen always counts as earlier.
                boolean earlier = bestDim == null
                        || dim.getKey().m_135782_().compareTo(bestDim.m_135782_()) < 0
                        || (dim.getKey().equals(bestDim) && e.getLongKey() < bestKey);
                if (score > bestHeat || (score == bestHeat && earlier)) {
                    bestHeat = score;
                    best = e.getValue();
                    bestDim = dim.getKey();
                    bestKey = e.getLongKey();
                }
            }
        }
        // The center is the winning cell's own weighted mean; neighbours only decide which cell
        // wins, not where the center lands.
        if (best == null || bestHeat < MIN_HEAT || best.weight <= 0) {
            center = null;
        } else {
            dimension = bestDim;
            center = BlockPos.m_274561_(best.sumX / best.weight, best.sumY / best.weight, best.sumZ / best.weight);
        }
    }

    @Nullable public BlockPos center() { return center; }
    /**
     * Can return a bed even while center is null, since dimension keeps its last value.
     */
    @Nullable public BlockPos bed() { return beds.get(dimension); }
    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * False whenever there is no center; radius is widened to double before squaring so large
     * radii cannot overflow int.
     */
    public boolean contains(ResourceKey<Level> dim, BlockPos pos, int radius) {
        return center != null && dim.equals(dimension) && center.m_123331_(pos) <= (double) radius * radius;
    }

    /**
     * Removes max(1, size/4) of the coldest cells: at 385 cells this drops 96 and leaves 289.
     */
    private static void prune(Long2ObjectMap<Cell> cells) {
        long[] coldest = cells.long2ObjectEntrySet().stream()
                // Equal-heat cells are ordered by key, so the removed cells
                // do not depend on hash iteration order.
                .sorted(Comparator.comparingDouble((Long2ObjectMap.Entry<Cell> e) -> e.getValue().heat)
                        .thenComparingLong(Long2ObjectMap.Entry::getLongKey))
                .limit(Math.max(1, cells.size() / 4)).mapToLong(Long2ObjectMap.Entry::getLongKey).toArray();
        for (long k : coldest) cells.remove(k);
    }
    /**
     * floorDiv rounds toward negative infinity, so coordinates -8..-1 map to cell -1 and 0..7 to
     * cell 0, where plain division would put -7..7 all in cell 0. cx fills the high 32 bits, and
     * cz is masked so a negative value does not sign-extend over cx.
     */
    private static long key(BlockPos pos) {
        int cx = Math.floorDiv(pos.m_123341_(), CELL);
        int cz = Math.floorDiv(pos.m_123343_(), CELL);
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    /**
     * Writes one compound per dimension with its id string, optional bed and a cell list under the
     * keys k, h, x, y, z and w, which load reads back.
     */
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        ListTag dims = new ListTag();
        for (var dim : heat.entrySet()) {
            CompoundTag dt = new CompoundTag();
            dt.m_128359_("dimension", dim.getKey().m_135782_().toString());
            BlockPos bed = beds.get(dim.getKey());
            if (bed != null) dt.m_128365_("bed", NbtUtils.m_129224_(bed));
            ListTag list = new ListTag();
            for (var e : dim.getValue().long2ObjectEntrySet()) {
                Cell c = e.getValue();
                CompoundTag ct = new CompoundTag();
                ct.m_128356_("k", e.getLongKey());
                ct.m_128350_("h", c.heat);
                ct.putDouble("x", c.sumX); ct.putDouble("y", c.sumY);
                ct.putDouble("z", c.sumZ); ct.putDouble("w", c.weight);
                list.add(ct);
            }
            dt.m_128365_("cells", list);
            dims.add(dt);
        }
        out.m_128365_("dimensions", dims);
        return out;
    }

    /**
     * Replaces all state: both maps are cleared first, dimensions whose id fails to parse are
     * skipped, and center is recomputed at the end to match the loaded cells.
     */
    public void load(CompoundTag tag) {
        heat.clear(); beds.clear();
        for (Tag t : tag.m_128437_("dimensions", Tag.TAG_COMPOUND)) {
            CompoundTag dt = (CompoundTag) t;
            var id = ResourceLocation.m_135820_(dt.m_128461_("dimension"));
            if (id == null) continue;
            var dim = ResourceKey.m_135785_(Registries.f_256858_, id);
            if (dt.m_128441_("bed")) beds.put(dim, NbtUtils.m_129239_(dt.m_128469_("bed")));
            Long2ObjectMap<Cell> cells = new Long2ObjectOpenHashMap<>();
            for (Tag e : dt.m_128437_("cells", Tag.TAG_COMPOUND)) {
                CompoundTag ct = (CompoundTag) e;
                Cell c = new Cell();
                c.heat = ct.m_128457_("h");
                c.sumX = ct.getDouble("x");
                c.sumY = ct.getDouble("y");
                c.sumZ = ct.getDouble("z");
                c.weight = ct.getDouble("w");
                // Drops cells with non-finite values or non-positive heat or weight, which keeps
                // the division in recompute finite.
                if (Float.isFinite(c.heat) && c.heat > 0
                        && Double.isFinite(c.weight) && c.weight > 0
                        && Double.isFinite(c.sumX)
                        && Double.isFinite(c.sumY)
                        && Double.isFinite(c.sumZ)) {
                    cells.put(ct.m_128454_("k"), c);
                }
            }
            // Saved data may exceed MAX_CELLS; trim it with the same
            // coldest-cell policy used at runtime.
            while (cells.size() > MAX_CELLS) prune(cells);
            heat.put(dim, cells);
        }
        recompute();
    }
}
