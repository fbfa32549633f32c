package dev.dalbenor.thetilted.world;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.block.SnuffedTorchBlock;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.TiltedData;
import dev.dalbenor.thetilted.registry.TiltedBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.Tags;

/**
 * Slowly rebuilds the blocks around a base as a copy at a distant, flat,
 * dry site: a 13x13x10 box, a few blocks per step, with each finished pass
 * raising the version so the copy leans and degrades further. Torches come
 * out snuffed, sign text is copied, and nothing is placed where a watcher
 * can see it.
 */
public final class TheCopy {
    private static final int HALF = 6;
    private static final int BELOW = 1;
    private static final int ABOVE = 8;
    private static final int SIZE_X = HALF * 2 + 1;
    private static final int SIZE_Y = BELOW + ABOVE + 1;
    /**
     * 13 x 13 x 10 = 1690 coordinates per pass.
     */
    private static final int TOTAL = SIZE_X * SIZE_X * SIZE_Y;
    private static final int MAX_VERSION = 6;

    private TheCopy() {}

    /** One step of the copy pass. Returns the number of blocks placed; nothing
     * when the feature or game rule is off, the base is missing or unloaded,
     * or no site can be found. */
    public static int step(ServerLevel level, TiltedData data, Profile profile,
                           BlockPos base, RandomSource random, int budget) {
        if (base == null) return 0;
        if (budget <= 0) return 0;
        if (!TiltedConfig.SERVER.theCopy.get()) return 0;
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)) return 0;
        if (!level.m_46749_(base)) return 0;
        // More than one full pass per step is never attempted.
        budget = Math.min(budget, TOTAL);
        // Pick a site once per dimension; later steps keep working on it.
        if (profile.copyOrigin == null || profile.copyDimension == null
                || !profile.copyDimension.equals(level.m_46472_())) {
            BlockPos site = chooseSite(level, base, random);
            if (site == null) return 0;
            profile.copyOrigin = site;
            profile.copyDimension = level.m_46472_();
            profile.copyVersion = 1;
            profile.copyProgress = 0;
        }
        BlockPos origin = profile.copyOrigin;
        if (!level.m_46749_(origin)) return 0;
        // Clamping keeps stored values usable even if they were saved out of range.
        profile.copyVersion = Mth.m_14045_(profile.copyVersion, 1, MAX_VERSION);
        profile.copyProgress = Mth.m_14045_(profile.copyProgress, 0, TOTAL);

        int placed = 0;
        int scanned = 0;
        AversionField territory = AversionField.capture(level, data.quirks().aversion, origin, 14);
        // Every coordinate is considered once per pass; scanning is capped
        // at twelve times the budget.
        while (placed < budget && scanned < budget * 12) {
            if (profile.copyProgress >= TOTAL) {
                // A finished pass starts over one version further along.
                profile.copyProgress = 0;
                profile.copyVersion = Math.min(MAX_VERSION, profile.copyVersion + 1);
                // Ends the step so the new version starts on a later call.
                break;
            }
            int i = profile.copyProgress++;
            scanned++;
            // Index layout is layer, then x, then z. For example, i = 200 gives y = 1, rem = 31,
            // dx = -4, dz = -1, dy = 0.
            int y = i / (SIZE_X * SIZE_X);
            int rem = i % (SIZE_X * SIZE_X);
            int dx = rem / SIZE_X - HALF;
            int dz = rem % SIZE_X - HALF;
            int dy = y - BELOW;
            BlockPos destination = target(origin, dx, dy, dz, profile.copyVersion);
            if (!territory.permits(destination)) {
                // A guarded destination stops the pass; it resumes at the
                // same index later.
                profile.copyProgress--;
                break;
            }
            // Seeded by origin and index so a resumed pass makes the same
            // choices for the same coordinate.
            if (place(level, data, profile.copyVersion,
                    base.m_7918_(dx, dy, dz), destination, seeded(origin, i))) placed++;
        }
        data.m_77762_();
        return placed;
    }

    private static BlockPos target(BlockPos origin, int dx, int dy, int dz, int version) {
        // A shear that grows with the version: higher layers shift further
        // along x.
        double lean = 0.07 * version;
        // Only layers above the origin shift. At version 1 the top layer moves 0.56, which floors
        // to 0, so there is no lean. At version 6, dy 8 moves 3 blocks along x.
        return origin.m_7918_(dx + Mth.m_14107_(Math.max(0, dy) * lean), dy, dz);
    }

    private static RandomSource seeded(BlockPos origin, int index) {
        // The seed ignores the version, so each pass draws the same sequence for a coordinate. A
        // block dropped as air at one version is dropped at every later version, since 0.025 *
        // version only grows.
        return RandomSource.m_216335_(origin.m_121878_() * 31L + index);
    }

    private static boolean place(ServerLevel level, TiltedData data, int version, BlockPos from, BlockPos to, RandomSource random) {
        if (!level.m_46749_(from)
                || !level.m_46749_(to)) return false;
        BlockState source = level.m_8055_(from);
        // Air in the base is never copied, so it never clears the destination.
        if (source.m_60795_()) return false;
        BlockState copy = translate(level, from, source, version, random);
        if (copy == null) return false;
        BlockState existing = level.m_8055_(to);
        boolean ours = data.isMimic(level.m_46472_(), to, existing);
        boolean openWorld = existing.m_60795_()
                || (existing.m_247087_() && existing.m_60819_().m_76178_());
        // Only open ground or a block this copy placed earlier may be overwritten. Anything else
        // at the destination is left alone.
        if (!openWorld && !ours) return false;
        // Never placed where a watcher can see the block.
        if (existing == copy || Watchers.anyoneSeesBlock(level, to)) return false;
        level.m_7731_(to, copy, 18);
        // Runs after the block is set, because it looks up the sign block entity at the
        // destination.
        if (source.m_60734_() instanceof SignBlock) copySignText(level, from, to);
        data.addMimic(level.m_46472_(), to, copy.m_60734_());
        return true;
    }

    private static BlockState translate(ServerLevel level, BlockPos pos, BlockState s, int version, RandomSource random) {
        // Skipped: unbreakable blocks, block entities other than signs,
        // anything holding fluid, and a few excluded blocks and tags.
        if (s.m_60800_(level, pos) < 0f
                || (s.m_155947_()
                && !(s.m_60734_() instanceof SignBlock))
                || !s.m_60819_().m_76178_()
                || s.m_60713_(Blocks.f_50077_) || s.m_60713_(Blocks.f_50085_)
                || s.m_204336_(BlockTags.f_13076_)
                || s.m_204336_(BlockTags.f_13087_)
                || s.m_60713_(Blocks.f_50450_)) {
            return null;
        }
        // The chance grows with the version: 2.5% at version 1 and 15% at version 6.
        if (random.m_188501_() < 0.025f * version) return null;  // the miscopy that is just air
        // Ores and storage blocks are copied as a plain block.
        if (s.m_204336_(Tags.Blocks.ORES) || s.m_204336_(Tags.Blocks.STORAGE_BLOCKS)) {
            // This happens before the torch check. It turns an ore or storage block into the plain
            // block.
            s = Blocks.f_50069_.m_49966_();
        }
        // Torches come out snuffed, keeping their facing and soul variant.
        if (s.m_60713_(Blocks.f_50081_) || s.m_60713_(Blocks.f_50139_)) {
            s = TiltedBlocks.SNUFFED_TORCH.get().m_49966_()
                    .m_61124_(SnuffedTorchBlock.SOUL, s.m_60713_(Blocks.f_50139_));
        } else if (s.m_60713_(Blocks.f_50082_) || s.m_60713_(Blocks.f_50140_)) {
            s = TiltedBlocks.SNUFFED_WALL_TORCH.get().m_49966_()
                    .m_61124_(WallTorchBlock.f_58119_, s.m_61143_(WallTorchBlock.f_58119_))
                    .m_61124_(SnuffedTorchBlock.SOUL, s.m_60713_(Blocks.f_50140_));
        }
        // Some facing blocks are turned a quarter or half turn.
        if (random.m_188501_() < 0.06f * version && s.m_61138_(BlockStateProperties.f_61374_)) {
            s = s.m_60717_(random.m_188499_() ? Rotation.CLOCKWISE_90 : Rotation.CLOCKWISE_180);
        }
        // Later versions swap some tagged blocks and some glass; the chance
        // climbs with the version.
        if (version >= 3 && random.m_188501_() < 0.04f * version
                && s.m_204336_(BlockTags.f_13090_)) {
            s = Blocks.f_50044_.m_49966_();
        }
        if (version >= 4 && random.m_188501_() < 0.03f * version
                && s.m_204336_(Tags.Blocks.GLASS)) {
            s = Blocks.f_152498_.m_49966_();
        }
        return s;
    }

    /** Copies a sign's block entity data, and so its text, to the sign at
     * {@code to}. */
    public static void copySignText(ServerLevel level, BlockPos from, BlockPos to) {
        BlockEntity src = level.m_7702_(from);
        BlockEntity dst = level.m_7702_(to);
        if (src instanceof SignBlockEntity && dst instanceof SignBlockEntity sign) {
            CompoundTag tag = src.m_187482_();
            sign.m_142466_(tag);
            sign.m_6596_();
            level.m_7260_(to, sign.m_58900_(), sign.m_58900_(), 3);
        }
    }

    private static BlockPos chooseSite(ServerLevel level, BlockPos base, RandomSource random) {
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // Sites land 70 to 140 blocks from the base in a random direction. After 24 misses the
            // step gives up until the next call.
            double dist = 70 + random.m_188500_() * 70;
            int x = base.m_123341_() + (int) (Math.cos(angle) * dist);
            int z = base.m_123343_() + (int) (Math.sin(angle) * dist);
            // Only the chunk at the base's height is checked for loading before the heightmap
            // lookup.
            if (!level.m_46749_(new BlockPos(x, base.m_123342_(), z))) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos site = new BlockPos(x, y, z);
            if (flatEnough(level, site) && !Spots.nearWater(level, site, 3)) return site;
        }
        return null;
    }

    private static boolean flatEnough(ServerLevel level, BlockPos site) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        // Samples a 5 x 5 grid at offsets -6, -3, 0, 3 and 6. Ground between the samples is not
        // checked.
        for (int dx = -HALF; dx <= HALF; dx += 3) {
            for (int dz = -HALF; dz <= HALF; dz += 3) {
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        site.m_123341_() + dx, site.m_123343_() + dz);
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        // A spread of up to 3 blocks between the highest and lowest sample still counts as flat.
        return max - min <= 3;
    }
}
