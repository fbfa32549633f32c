// Stand-in for Minecraft's Level: a block map over flat ground, its entities, time, weather, light and ray casts.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor {
    /** The damage types, each read from data/<namespace>/damage_type/<path>.json when first asked for. */
    private static final net.minecraft.core.MappedRegistry<net.minecraft.world.damagesource.DamageType> DAMAGE_TYPES =
            new net.minecraft.core.MappedRegistry<>(null) {
        @Override public Holder<net.minecraft.world.damagesource.DamageType> m_246971_(ResourceKey<net.minecraft.world.damagesource.DamageType> key) {
            ResourceLocation id = key.m_135782_();
            if (!m_7804_(id)) try (var in = Level.class.getResourceAsStream("/data/" + id.m_135827_() + "/damage_type/" + id.m_135815_() + ".json")) {
                register(id, new net.minecraft.world.damagesource.DamageType(com.google.gson.JsonParser.parseReader(
                        new java.io.InputStreamReader(in)).getAsJsonObject().get("message_id").getAsString()));
            } catch (java.io.IOException | RuntimeException e) {
                throw new IllegalStateException("Missing key in registry: " + key, e);
            }
            return super.m_246971_(key);
        }
    };

    // registryAccess: the data-driven registries (damage types)
    @SuppressWarnings("unchecked")
    public net.minecraft.core.RegistryAccess m_9598_() {
        return new net.minecraft.core.RegistryAccess() {
            @Override public <E> net.minecraft.core.Registry<E> m_175515_(ResourceKey<? extends net.minecraft.core.Registry<? extends E>> key) {
                // Only damage types exist here; any other registry throws, where Minecraft's
                // registry access has them all.
                if (!key.equals(Registries.f_268580_)) throw new IllegalStateException("Missing registry: " + key);
                return (net.minecraft.core.Registry<E>) (Object) DAMAGE_TYPES;
            }
        };
    }

    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld")); // overworld
    private static final Holder<Biome> PLAINS = Holder.m_205709_(Biome.PLAINS);
    public static final int MIN_Y = -64, MAX_Y = 320;

    public final boolean f_46443_; // client side
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Terrain terrain;
    private final List<Entity> entities = new ArrayList<>();
    // Host-set state: the clock, the weather, the rules.
    public long gameTime, dayTime;
    public boolean raining, thundering;
    public GameRules gameRules = new GameRules();
    public Difficulty difficulty = Difficulty.NORMAL;

    /** The block map, its block entities and light sources; shared by a server level and its client copy (maybe across threads). */
    private static final class Terrain {
        final Map<BlockPos, BlockState> states = new ConcurrentHashMap<>();
        final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
        final Map<BlockPos, Integer> emitters = new ConcurrentHashMap<>();
        final Map<Long, Integer> columnTop = new ConcurrentHashMap<>(); // highest y ever set to a non-air block
        int groundHeight = 63;
    }

    /** A level; {@code sameBlocksAs} (may be null) shares its block map, as a client level shows the server's. */
    protected Level(ResourceKey<Level> dimension, boolean clientSide, Level sameBlocksAs) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.terrain = sameBlocksAs != null ? sameBlocksAs.terrain : new Terrain();
    }

    // ---- dimension, time, weather, rules ----

    public ResourceKey<Level> m_46472_() { return dimension; }

    public DimensionType m_6042_() {
        String path = dimension.m_135782_().m_135815_();
        return path.equals("the_nether") ? DimensionType.NETHER : path.equals("the_end") ? DimensionType.END : DimensionType.OVERWORLD;
    }

    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public GameRules m_46469_() { return gameRules; }
    public boolean m_46470_() { return raining && thundering; }
    public int m_141937_() { return MIN_Y; }
    public int m_151558_() { return MAX_Y; }
    public Holder<Biome> m_204166_(BlockPos pos) { return PLAINS; }
    /**
     * Minecraft also scales this by day count, chunk inhabited time and moon phase; here only the
     * difficulty setting counts.
     */
    @Override public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(difficulty); }

    /** Host: one tick of the clock; the day advances unless the daylight cycle rule is off. */
    public void tickTime() {
        gameTime++;
        if (gameRules.m_46207_(GameRules.f_46140_)) dayTime++;
    }

    /** How much the sky light is dimmed now: 0 by day, 11 by night, ramping at dusk (12000-13500) and dawn (22500-24000); more in rain and thunder. */
    public int skyDarken() {
        if (m_6042_().m_63967_()) return 0;
        long t = Math.floorMod(dayTime, 24000L); // 0 is sunrise, 6000 noon, 18000 midnight
        // Linear ramps here; Minecraft eases by the sun angle's cosine, so dusk and dawn values
        // differ, though both span 0 to 11. Rain at noon: (1 - 11/16) * 11 = 3.4, giving 3; with
        // thunder: (1 - 121/256) * 11 = 5.8, giving 5.
        double dark = t < 12000 ? 0 : t < 13500 ? (t - 12000) / 1500.0 : t < 22500 ? 1 : (24000 - t) / 1500.0;
        double light = 1 - dark;
        if (raining) light *= 1 - 5 / 16.0;
        if (raining && thundering) light *= 1 - 5 / 16.0;
        return (int) ((1 - light) * 11);
    }

    /** Night: the sky is dimmed by 4 or more. */
    public boolean m_46462_() { return !m_6042_().m_63967_() && skyDarken() >= 4; }

    public boolean m_46758_(BlockPos pos) { return raining && m_45527_(pos) && !m_204166_(pos).m_203334_().m_198904_(pos); }

    // ---- blocks ----

    public boolean m_46749_(BlockPos pos) { return true; }
    public boolean m_46805_(BlockPos pos) { return true; }
    public boolean m_7232_(int chunkX, int chunkZ) { return true; }
    public boolean m_46832_(BlockPos from, BlockPos to) { return true; }
    public LevelChunk m_6325_(int chunkX, int chunkZ) { return new LevelChunk(this, chunkX, chunkZ); }

    /** Host: the flat ground's top y (grass there, dirt and stone below); below MIN_Y for a void world. */
    public void setGroundHeight(int y) { terrain.groundHeight = y; }

    @Override public BlockState m_8055_(BlockPos pos) {
        BlockState s = terrain.states.get(pos);
        if (s != null) return s;
        int y = pos.m_123342_(), top = terrain.groundHeight;
        if (y > top || y < MIN_Y) return Blocks.f_50016_.m_49966_();
        return (y == MIN_Y ? Blocks.BEDROCK : y == top ? Blocks.GRASS_BLOCK : y >= top - 3 ? Blocks.DIRT : Blocks.f_50069_).m_49966_();
    }

    @Override public BlockEntity m_7702_(BlockPos pos) { return terrain.blockEntities.get(pos); }
    public Map<BlockPos, BlockEntity> blockEntities() { return Collections.unmodifiableMap(terrain.blockEntities); }

    /** Sets a block (flag 1: blocks around that can no longer stay are broken). False when nothing changed. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        pos = pos.m_7949_();
        if (pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        terrain.states.put(pos, state);
        if (!state.m_60795_()) terrain.columnTop.merge(column(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        int light = state.lightEmission();
        if (light > 0) terrain.emitters.put(pos, light); else terrain.emitters.remove(pos);
        BlockEntity be = terrain.blockEntities.get(pos);
        if (be != null && !old.m_60713_(state.m_60734_())) {
            terrain.blockEntities.remove(pos);
            be = null;
        }
        if (state.m_60734_() instanceof EntityBlock eb) {
            if (be == null) terrain.blockEntities.put(pos, be = eb.newBlockEntity(pos, state));
            be.place(this, state);
        }
        // Neighbors are only checked for whether they can stay; Minecraft's other neighbor updates
        // do not run here.
        if ((flags & 1) != 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.m_121945_(d);
                BlockState ns = m_8055_(n);
                if (!ns.m_60795_() && !ns.m_60710_(this, n)) m_46961_(n, true);
            }
        }
        return true;
    }

    public boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); }

    /** Breaks a block (with its break sound), leaving its fluid or air. Nothing drops here. */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                state.getSoundType(this, pos, breaker).breakSound(), SoundSource.BLOCKS, 1f, 0.8f);
        return m_7731_(pos, state.m_60819_().m_76188_(), 3);
    }

    /**
     * isMoving is ignored; Minecraft adds flag 64 for it.
     */
    public boolean m_7471_(BlockPos pos, boolean isMoving) { return m_7731_(pos, m_6425_(pos).m_76188_(), 3); }

    /** Tells clients a block changed (they share the block map here: nothing to send). */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Shows block cracking (not drawn here). */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {}

    private static long column(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }

    private int columnTop(int x, int z) {
        return Math.min(MAX_Y - 1, Math.max(terrain.groundHeight, terrain.columnTop.getOrDefault(column(x, z), MIN_Y)));
    }

    /** The y above the top block of that kind in the column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, 0, z);
        for (int y = columnTop(x, z); y >= MIN_Y; y--) {
            if (type.counts(m_8055_(p.m_142448_(y)))) return y + 1;
        }
        return MIN_Y;
    }

    // ---- light ----

    /** Nothing that blocks light stands above. */
    public boolean m_45527_(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.m_123341_(), 0, pos.m_123343_());
        for (int y = columnTop(pos.m_123341_(), pos.m_123343_()); y > pos.m_123342_(); y--) {
            if (m_8055_(p.m_142448_(y)).opaque()) return false;
        }
        return true;
    }

    /** Raw light of a layer: sky 15 under open sky (else 0), block light from the nearest emitters. */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        // A covered block gets no sky light here; in Minecraft sky light spreads under overhangs,
        // fading 1 per block.
        if (layer == LightLayer.SKY) return m_6042_().f_223549_() && m_45527_(pos) ? 15 : 0;
        return blockLight(pos);
    }

    /** The brighter of the time-dimmed sky light and the block light. */
    public int m_46803_(BlockPos pos) {
        return Math.max(m_45517_(LightLayer.SKY, pos) - skyDarken(), blockLight(pos));
    }

    /** Light from emitting blocks, less 1 per step through blocks that do not stop light. */
    private int blockLight(BlockPos pos) {
        int strongest = 0;
        for (Map.Entry<BlockPos, Integer> e : terrain.emitters.entrySet()) {
            BlockPos at = e.getKey();
            int far = Math.abs(at.m_123341_() - pos.m_123341_()) + Math.abs(at.m_123342_() - pos.m_123342_()) + Math.abs(at.m_123343_() - pos.m_123343_());
            if (e.getValue() - far > 0) strongest = Math.max(strongest, e.getValue());
        }
        if (strongest == 0) return 0;
        int best = 0;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(pos.m_7949_()));
        Map<BlockPos, Integer> dist = new HashMap<>(Map.of(pos.m_7949_(), 0));
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            int d = dist.get(at);
            Integer emits = terrain.emitters.get(at);
            if (emits != null) best = Math.max(best, emits - d);
            if (strongest - (d + 1) <= best || d > 0 && m_8055_(at).opaque()) continue;
            for (Direction dir : Direction.values()) {
                BlockPos n = at.m_121945_(dir);
                if (dist.putIfAbsent(n, d + 1) == null) queue.add(n);
            }
        }
        return best;
    }

    // ---- shapes: ray casts and collision ----

    /** Steps along the ray cell by cell and returns the first hit on a block shape (or fluid), else a miss. */
    public BlockHitResult m_45547_(ClipContext c) {
        Vec3 from = c.from(), to = c.to();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = floor(from.f_82479_), y = floor(from.f_82480_), z = floor(from.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = next(from.f_82479_, x, dx), ty = next(from.f_82480_, y, dy), tz = next(from.f_82481_, z, dz);
        double ddx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx), ddy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy),
                ddz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            // OUTLINE rays test the same shape as COLLIDER here; Minecraft uses the outline shape
            // for them.
            VoxelShape shape = c.block() == ClipContext.Block.VISUAL ? state.visualShape() : state.m_60812_(this, pos);
            BlockHitResult hit = shape.clip(from, to, pos);
            FluidState fluid = state.m_60819_();
            if (c.fluid() != ClipContext.Fluid.NONE && !fluid.m_76178_() && (c.fluid() == ClipContext.Fluid.ANY || fluid.m_76170_())) {
                // A fluid counts as a full cube here; Minecraft clips against its actual surface
                // height.
                BlockHitResult wet = Shapes.block().clip(from, to, pos);
                if (hit == null || wet != null && wet.m_82450_().m_82557_(from) < hit.m_82450_().m_82557_(from)) hit = wet;
            }
            if (hit != null) return hit;
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) { x += sx; tx += ddx; } else if (t == ty) { y += sy; ty += ddy; } else { z += sz; tz += ddz; }
        }
        return BlockHitResult.miss(to, Direction.m_122366_(-dx, -dy, -dz), BlockPos.m_274446_(to));
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    /** Fraction of the ray at which it first leaves the cell along one axis. */
    private static double next(double start, int cell, double d) {
        return d > 0 ? (cell + 1 - start) / d : d < 0 ? (start - cell) / -d : Double.MAX_VALUE;
    }

    /** The block collision shapes (at their world positions) that overlap a box. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> hits = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(floor(box.f_82288_), floor(box.f_82289_) - 1, floor(box.f_82290_)),
                new BlockPos(floor(box.f_82291_), floor(box.f_82292_), floor(box.f_82293_)))) {
            VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
            if (shape.m_83281_()) continue;
            VoxelShape placed = shape.move(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (placed.toAabbs().stream().anyMatch(b -> b.intersects(box))) hits.add(placed);
        }
        return hits;
    }

    /**
     * Only blocks count; Minecraft's check also includes the world border and solid entities such
     * as boats.
     */
    public boolean m_45756_(Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); }
    public boolean m_45772_(AABB box) { return m_45756_(null, box); }

    // ---- entities ----

    /** Puts an entity in the level (ServerLevel posts EntityJoinLevelEvent first). */
    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** Host: takes an entity out of the level. */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** Host: every entity in the level, removed ones included until the next tick. */
    public List<Entity> entities() { return Collections.unmodifiableList(entities); }

    /** Host: ticks every entity still in the level, then drops the removed ones. */
    public void tickEntities() {
        for (Entity e : List.copyOf(entities)) if (!e.m_213877_()) tickEntity(e);
        entities.removeIf(Entity::m_213877_);
    }

    /** One entity's tick (a level may add bookkeeping around it). */
    protected void tickEntity(Entity entity) { entity.m_8119_(); }

    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id && !e.m_213877_()) return e;
        return null;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().intersects(box) && filter.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.m_213877_()) players.add(p);
        return players;
    }

    /** The nearest player within maxDistance of the entity (any distance when negative), spectators aside. */
    public Player m_45930_(Entity entity, double maxDistance) {
        Player nearest = null;
        double best = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player p : m_6907_()) {
            double d = p.m_20280_(entity);
            if (!p.m_5833_() && d <= best) { best = d; nearest = p; }
        }
        return nearest;
    }

    // ---- sounds, particles, events: hooks the server and client levels override ----

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** A sound at a point, heard by everyone but {@code except} (ServerLevel sends it to its players). */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** A client-side particle (ClientLevel keeps it; nothing on a server). */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /** A game event (vibrations are not simulated). */
    public void m_142346_(Entity source, GameEvent event, BlockPos pos) {}
}
