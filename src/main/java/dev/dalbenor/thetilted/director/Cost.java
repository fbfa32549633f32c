package dev.dalbenor.thetilted.director;

import dev.dalbenor.thetilted.TiltedConfig;
import dev.dalbenor.thetilted.director.scene.Scene;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.registry.TiltedSounds;
import dev.dalbenor.thetilted.world.AversionField;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Grab and throw: validated windup, protected launch and aftermath. */
public final class Cost {
    public static final int RELEASE_TICKS = 16;
    public static final double REACH = 2.2;
    private static final double REACH_UP = 3.3;
    private static final int PROTECTED_TICKS = 70;
    private static final Map<UUID, Long> CUSHIONED = new HashMap<>();

    private Cost() {
    }

    static void reset() {
        CUSHIONED.clear();
    }

    public static boolean canReach(TiltedEntity tilted, ServerPlayer player) {
        if (player.level() != tilted.level() || !player.isAlive()) return false;
        double dx = player.getX() - tilted.getX();
        double dz = player.getZ() - tilted.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dy = player.getY() - tilted.getY();
        boolean level = horizontal < REACH && Math.abs(dy) < 1.6;
        // Upward reach only covers a genuinely close slab stack/ledge, not an
        // arbitrary vertical column through a ceiling.
        boolean upOrDown = horizontal < 1.7 && Math.abs(dy) < REACH_UP;
        if (!level && !upOrDown) return false;
        AversionField field = AversionField.capture(player.serverLevel(), tilted.aversion(), tilted.blockPosition(), 4);
        return field.permits(tilted.blockPosition()) && field.permits(player.blockPosition())
                && clearBetween(tilted, player);
    }

    private static boolean clearBetween(TiltedEntity tilted, ServerPlayer player) {
        Vec3 from = tilted.position().add(0, Math.min(1.4, tilted.getBbHeight() - 0.2), 0);
        // Clear if any of the rays to feet, torso or head is unobstructed.
        for (double h : new double[]{0.3, player.getBbHeight() * 0.55, player.getBbHeight() - 0.2}) {
            Vec3 to = player.position().add(0, h, 0);
            HitResult hit = tilted.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, tilted));
            if (hit.getType() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    public static ContactGate.Status strike(Director d, TiltedEntity tilted, ServerPlayer player) {
        return strike(d, tilted, player, () -> {});
    }

    /** Starts the grab only once the target's contact check is ready. */
    public static ContactGate.Status strike(Director d, TiltedEntity tilted, ServerPlayer player,
                                            Runnable onHit) {
        Scene scene = d.scene();
        if (scene == null || scene.creature() != tilted || !scene.permits(Escalation.CHASE))
            return ContactGate.Status.BLOCKED;
        ContactGate.Status readiness = scene.contactStatus(player);
        if (readiness != ContactGate.Status.READY) return readiness;
        tilted.halt();
        tilted.body().face(player);
        tilted.trigger(TiltedAnimations.Action.THROW);
        tilted.level().playSound(null, tilted.blockPosition(), TiltedSounds.GRAB.get(),
                SoundSource.HOSTILE, 1.0F, 0.95F);
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 6, false, false, false));
        player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);
        player.hurtMarked = true;
        d.later(scene, RELEASE_TICKS, () -> {
            if (tilted.isAlive() && player.level() == tilted.level()
                    && player.distanceToSqr(tilted) < 25
                    && scene.contactStatus(player) == ContactGate.Status.READY
                    && clearBetween(tilted, player)
                    && apply(d, tilted, player)) onHit.run();
        });
        return ContactGate.Status.READY;
    }

    static boolean apply(Director d, TiltedEntity tilted, ServerPlayer player) {
        boolean allowed = Escalation.CHASE.permits(d.profile(player))
                || d.scene() != null && d.scene().creature() == tilted
                && d.scene().targetId().equals(player.getUUID())
                && d.scene().progressionForced();
        if (!allowed || !player.isAlive() || player.isRemoved()
                || player.level() != tilted.level()
                || player.isCreative() || player.isSpectator()
                || d.avoids(player.serverLevel(), player.blockPosition())
                || d.avoids(player.serverLevel(), tilted.blockPosition())) return false;
        float max = player.getMaxHealth();
        float cost = max * ((Double) TiltedConfig.SERVER.hitCost.get()).floatValue();
        player.setAbsorptionAmount(0);
        player.setHealth(Math.max(1, player.getHealth() - cost));

        Vec3 dir = safestThrow(player, tilted);
        player.setDeltaMovement(dir.x * 1.05, 0.46, dir.z * 1.05);
        player.hurtMarked = true;
        player.fallDistance = 0;
        player.clearFire();
        CUSHIONED.put(player.getUUID(), d.gameTime() + PROTECTED_TICKS);
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, PROTECTED_TICKS, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 1, false, false, false));
        tilted.level().playSound(null, player.blockPosition(), TiltedSounds.THROW.get(),
                SoundSource.HOSTILE, 1.2F, 0.9F + d.random().nextFloat() * 0.1F);
        d.cue(player, TiltedNetwork.Cue.Kind.HIT, tilted.position(), 1);
        Profile profile = d.profile(player);
        profile.hits++;
        profile.raisePresence(0.15F);
        d.data().setDirty();
        return true;
    }

    public static boolean protectedAfterThrow(ServerPlayer player, long now) {
        Long until = CUSHIONED.get(player.getUUID());
        if (until == null) return false;
        if (now > until && player.onGround()) {
            // Protection ends once the window has passed and the player has landed.
            CUSHIONED.remove(player.getUUID());
            return false;
        }
        return now <= until + 100;
    }

    /** Picks the throw direction with the safest landing, slightly favouring angles near -40 degrees. */
    private static Vec3 safestThrow(ServerPlayer player, TiltedEntity tilted) {
        Vec3 away = player.position().subtract(tilted.position()).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0E-4) away = Vec3.directionFromRotation(0, tilted.getYRot()).multiply(1, 0, 1);
        away = away.normalize();
        Vec3 best = away;
        double bestScore = -1.0E9;
        for (int deg : new int[]{-50, -25, 0, 25, 50, 90, -90, 135, -135}) {
            Vec3 d = away.yRot(deg * 0.017453292F);
            double score = landing(player, d) - Math.abs(deg + 40) * 0.01;
            if (score > bestScore) {
                bestScore = score;
                best = d;
            }
        }
        return best;
    }

    private static double landing(ServerPlayer player, Vec3 dir) {
        ServerLevel level = player.serverLevel();
        double score = 0;
        for (int i = 2; i <= 6; i += 2) {
            BlockPos column = BlockPos.containing(player.position().add(dir.scale(i)));
            int drop = 0;
            BlockPos p = column.above();
            while (drop < 8 && level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) {
                p = p.below();
                drop++;
            }
            if (hazard(level, p) || hazard(level, p.below()) || hazard(level, p.above())) return -1000;
            if (!level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) score -= 3;
            score -= Math.max(0, drop - 3) * 4.0;
        }
        return score;
    }

    private static boolean hazard(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return level.getFluidState(p).is(FluidTags.LAVA) || s.is(BlockTags.FIRE)
                || s.is(BlockTags.CAMPFIRES) || s.is(Blocks.CACTUS)
                || s.is(Blocks.MAGMA_BLOCK)
                || s.is(Blocks.SWEET_BERRY_BUSH)
                || s.is(Blocks.POWDER_SNOW)
                || s.is(Blocks.WITHER_ROSE)
                || s.is(Blocks.POINTED_DRIPSTONE);
    }
}
