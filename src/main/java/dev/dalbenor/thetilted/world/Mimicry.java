package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.Quirks;
import dev.dalbenor.thetilted.director.TiltedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

/**
 * Small-scale mimicry: a single obsession item or an ordinary-seeming piece
 * placed near the home base, within hard limits:
 * <ul>
 *   <li>nothing is ever placed where a player can see it;</li>
 *   <li>nothing is ever placed where the aversion forbids it;</li>
 *   <li>nothing is ever broken here — placement only, and only into air.</li>
 * </ul>
 * {@link #forgetRebuilt} drops a recorded break once something fills its spot again.
 */
public final class Mimicry {

    private Mimicry() {}

    /**
     * Only DOOR and BED take two cells; every other piece fills its own spot alone.
     */
    private enum Piece { DOOR, BED, TORCH, LANTERN, CANDLES, FLOWER_POT }

    /** Free-standing placement at a suitable unseen spot near the home base. */
    public static boolean placePiece(ServerLevel level, TiltedData data, BlockPos base, RandomSource random) {
        if (base == null || !allowed(level)) return false;
        // Candidates lie 6 to 22 blocks from the base, with at most 40 tries. The aversion is
        // sampled over radius 24 so it covers the whole ring. Both the spot and the cell above
        // must be unseen, since a door rises into it.
        Optional<BlockPos> spot = Spots.around(level, Vec3.m_82539_(base)).radius(6, 22).attempts(40)
                .where(AversionField.capture(level, data.quirks().aversion, base, 24)::permits)
                .where(p -> unseen(level, p) && unseen(level, p.m_7494_()))
                // Roofed spots are preferred.
                .prefer(p -> Shelter.isRoofed(level, p) ? 0.2 : 0)
                .find(random);
        if (spot.isEmpty()) return false;
        // The chosen spot is checked again there, for visibility and for the aversion around it.
        return placePieceAt(level, data, base, spot.get(), random);
    }

    /** One piece placed at a given spot. */
    public static boolean placePieceAt(ServerLevel level, TiltedData data, BlockPos base,
                                       BlockPos at, RandomSource random) {
        // An unloaded or currently seen spot is refused before any piece is chosen.
        if (base == null || !allowed(level) || !level.m_46749_(at) || !unseen(level, at)) return false;
        Quirks q = data.quirks();
        Piece piece = choose(level, base, q, random);
        // The facing also decides where a bed's head cell goes.
        Direction facing = slightlyWrongFacing(at, base, random);
        // The footprint is checked against the aversion around the spot itself,
        // including the second cell of a door or bed.
        AversionField territory = AversionField.capture(level, q.aversion, at, 2);
        if (!territory.permits(at)) return false;
        if (piece == Piece.DOOR && !territory.permits(at.m_7494_())) return false;
        if (piece == Piece.BED && !territory.permits(at.m_121945_(facing))) return false;
        // Each builder returns only the positions it actually placed, or an empty list when the
        // spot fails.
        List<BlockPos> placed = switch (piece) {
            case DOOR -> door(level, at, facing, doorType(level, base, q));
            case BED -> bed(level, at, facing, bedType(level, base));
            case TORCH -> single(level, at, Blocks.f_50081_.m_49966_());
            case LANTERN -> single(level, at, Blocks.f_50681_.m_49966_()
                    .m_61124_(LanternBlock.f_153459_, false));
            // 1 + nextInt(3) gives 1 to 3 candles.
            case CANDLES -> single(level, at, Blocks.f_152482_.m_49966_()
                    .m_61124_(CandleBlock.f_152790_, 1 + random.m_188503_(3)));
            case FLOWER_POT -> single(level, at, Blocks.f_50276_.m_49966_());
        };
        // Records the block now present at each placed cell, so a door or bed records both of its
        // cells.
        placed.forEach(p -> data.addMimic(level.m_46472_(), p, level.m_8055_(p).m_60734_()));
        return !placed.isEmpty();
    }

    /** Places one lit candle at the given spot. */
    public static void placeCandleAt(ServerLevel level, TiltedData data, BlockPos feet, RandomSource random) {
        if (!allowed(level)) return;
        // Radius 0 samples the aversion at the feet position alone.
        if (!AversionField.capture(level, data.quirks().aversion, feet, 0).permits(feet)) return;
        // 1 + nextInt(2) gives 1 or 2 candles, always lit.
        BlockState candle = Blocks.f_152482_.m_49966_()
                .m_61124_(CandleBlock.f_152790_, 1 + random.m_188503_(2))
                .m_61124_(CandleBlock.f_152791_, true);
        // Recorded only when the candle was actually placed.
        if (single(level, feet, candle).size() == 1) {
            data.addMimic(level.m_46472_(), feet, Blocks.f_152482_);
        }
    }

    /** Half the time the obsession; otherwise an ordinary door, bed or torch. */
    private static Piece choose(ServerLevel level, BlockPos base, Quirks q, RandomSource random) {
        if (random.m_188501_() < 0.5F) {
            // The switch has no default, so every obsession must map to a piece.
            return switch (q.obsession) {
                case BEDS -> Piece.BED;
                case LANTERNS -> Piece.LANTERN;
                case DOORS -> Piece.DOOR;
                case CANDLES -> Piece.CANDLES;
                case FLOWER_POTS -> Piece.FLOWER_POT;
            };
        }
        // Each ordinary piece gets a third of the other half. With obsession DOORS, a door comes
        // out 0.5 + 0.5/3, about 67% of the time.
        Piece[] ordinary = {Piece.DOOR, Piece.BED, Piece.TORCH};
        return ordinary[random.m_188503_(ordinary.length)];
    }

    /** Usually faces the home base, sometimes turned clockwise. */
    private static Direction slightlyWrongFacing(BlockPos at, BlockPos base, RandomSource random) {
        Direction toward = Direction.m_122372_(base.m_123341_() - at.m_123341_(), 0, base.m_123343_() - at.m_123343_());
        // Doors and beds take only horizontal facings, so a vertical result falls back to NORTH.
        if (toward.m_122434_().m_122478_()) toward = Direction.NORTH;
        // 35% of the time the facing is turned one step clockwise.
        return random.m_188501_() < 0.35F ? toward.m_122427_() : toward;
    }

    /** The house's own door type when a nearby door reveals it, else the quirks'. */
    private static Block doorType(ServerLevel level, BlockPos base, Quirks q) {
        if (q.obsession == Quirks.Obsession.DOORS) return q.door;
        // Scans a 25 by 11 by 25 box around the base, up to 6875 reads; the first match wins.
        for (BlockPos p : BlockPos.m_121940_(base.m_7918_(-12, -4, -12), base.m_7918_(12, 6, 12))) {
            BlockState s = level.m_8055_(p);
            if (s.m_204336_(BlockTags.f_13095_)) return s.m_60734_();
        }
        return q.door;
    }

    /** The house's own bed when a nearby bed reveals it; a default bed otherwise. */
    private static Block bedType(ServerLevel level, BlockPos base) {
        for (BlockPos p : BlockPos.m_121940_(base.m_7918_(-12, -4, -12), base.m_7918_(12, 6, 12))) {
            BlockState s = level.m_8055_(p);
            if (s.m_204336_(BlockTags.f_13038_)) return s.m_60734_();
        }
        return Blocks.f_50066_;
    }

    /**
     * Places only into loaded, unseen air where the state can survive. The result is the placed
     * position, or an empty list.
     */
    private static List<BlockPos> single(ServerLevel level, BlockPos at, BlockState state) {
        if (level.m_46749_(at) && unseen(level, at)
                && level.m_8055_(at).m_60795_() && state.m_60710_(level, at)) {
            level.m_7731_(at, state, 3);
            return List.of(at);
        }
        return List.of();
    }

    private static List<BlockPos> door(ServerLevel level, BlockPos at, Direction facing, Block type) {
        // Only the upper cell is checked for being loaded, because placePieceAt has already
        // checked the lower one.
        if (!level.m_46749_(at.m_7494_()) || !unseen(level, at) || !unseen(level, at.m_7494_())
                || !level.m_8055_(at).m_60795_() || !level.m_8055_(at.m_7494_()).m_60795_()) return List.of();
        BlockState lower = type.m_49966_().m_61124_(DoorBlock.f_52726_, facing)
                .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
        if (!lower.m_60710_(level, at)) return List.of();
        // The lower half goes in first without neighbour updates, then the upper half with them,
        // so no update sees a lone half.
        level.m_7731_(at, lower, 2);
        level.m_7731_(at.m_7494_(), lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 3);
        return List.of(at, at.m_7494_());
    }

    private static List<BlockPos> bed(ServerLevel level, BlockPos at, Direction facing, Block type) {
        BlockPos head = at.m_121945_(facing);
        // The head lies one step along the facing from the foot, and both cells need standable
        // ground.
        if (!level.m_46749_(head) || !unseen(level, at) || !unseen(level, head)
                || !level.m_8055_(at).m_60795_() || !level.m_8055_(head).m_60795_()
                || !Spots.standable(level, at) || !Spots.standable(level, head)) return List.of();
        BlockState foot = type.m_49966_().m_61124_(BedBlock.f_54117_, facing)
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT);
        level.m_7731_(at, foot, 2);
        level.m_7731_(head, foot.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
        return List.of(at, head);
    }

    /** Puts a recorded break back in place: only into the same spots, only into air, only unseen. */
    public static boolean restore(ServerLevel level, TiltedData data, TiltedData.Broken broken) {
        // A break from another dimension is never restored here.
        if (!allowed(level) || !level.m_46472_().equals(broken.dimension())) return false;
        // Radius 4 around the first position covers the second cell of a door or bed.
        AversionField territory = AversionField.capture(level, data.quirks().aversion,
                broken.positions().get(0), 4);
        // Every position must pass before anything is placed, so a break is restored whole or not
        // at all.
        for (BlockPos p : broken.positions()) {
            if (!level.m_46749_(p) || !territory.permits(p)
                    || !level.m_8055_(p).m_60795_() || !unseen(level, p)) return false;
        }
        for (int i = 0; i < broken.positions().size(); i++) {
            // Validate before placing anything: a door's upper half needs its
            // matching lower half in the same set, every other block must be
            // able to survive where it goes.
            BlockPos pos = broken.positions().get(i);
            BlockState state = broken.states().get(i);
            if (state.m_60734_() instanceof DoorBlock
                    && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) {
                int lowerIndex = broken.positions().indexOf(pos.m_7495_());
                if (lowerIndex < 0 || !broken.states().get(lowerIndex).m_60713_(state.m_60734_())
                        || broken.states().get(lowerIndex).m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER) return false;
            } else if (!state.m_60710_(level, pos)) return false;
        }
        for (int i = 0; i < broken.positions().size(); i++) {
            level.m_7731_(broken.positions().get(i), broken.states().get(i),
                    i == broken.positions().size() - 1 ? 3 : 2); // only the last block updates neighbours
        }
        // Forgotten only after every block is back, then the data is marked changed.
        data.broken().remove(broken);
        data.m_77762_();
        return true;
    }

    /** Forgets breaks whose level is gone or whose spot has been filled again. */
    public static void forgetRebuilt(MinecraftServer server, TiltedData data) {
        // A break is dropped when its level no longer exists or any loaded position holds a
        // non-air block. Unloaded positions count as still empty.
        boolean changed = data.broken().removeIf(b -> {
            ServerLevel level = server.m_129880_(b.dimension());
            if (level == null) return true;
            for (BlockPos p : b.positions()) {
                if (level.m_46749_(p) && !level.m_8055_(p).m_60795_()) return true;
            }
            return false;
        });
        // The data is marked changed only when something was removed.
        if (changed) data.m_77762_();
    }

    /** The positions a door or bed occupies; any other block only its own. */
    public static List<BlockPos> partsOf(ServerLevel level, BlockPos pos) {
        List<BlockPos> parts = new ArrayList<>();
        BlockState s = level.m_8055_(pos);
        if (s.m_60734_() instanceof DoorBlock) {
            // Either half maps to the same two positions, lower first.
            BlockPos lower = (s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) ? pos : pos.m_7495_();
            parts.add(lower);
            parts.add(lower.m_7494_());
        } else if (s.m_60734_() instanceof BedBlock) {
            parts.add(pos);
            // The second cell is one step from this half in the direction its bed state points.
            parts.add(pos.m_121945_(BedBlock.m_49557_(s)));
        } else {
            parts.add(pos);
        }
        return parts;
    }

    private static boolean unseen(ServerLevel level, BlockPos p) {
        return !Watchers.anyoneSeesBlock(level, p);
    }

    private static boolean allowed(ServerLevel level) {
        // Needs both the mimicry config switch and the game rule.
        return TiltedConfig.SERVER.mimicry.get()
                && level.m_46469_().m_46207_(GameRules.f_46132_);
    }
}
