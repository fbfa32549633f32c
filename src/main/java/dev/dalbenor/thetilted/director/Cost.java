/*
 * Runs the creature's grab-and-throw on a player. strike requires the current scene's creature and
 * a READY contact check, freezes the player briefly and schedules apply after RELEASE_TICKS. apply
 * takes a share of health, picks a throw direction by scoring landing spots and records a
 * protection window in the static CUSHIONED map. protectedAfterThrow reads that window and reset
 * clears it. canReach is a separate range, aversion and line-of-sight test.
 */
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
    /**
     * Player UUID to the game time when throw protection ends; entries are removed only by
     * protectedAfterThrow or reset.
     */
    private static final Map<UUID, Long> CUSHIONED = new HashMap<>();

    private Cost() {
    }

    static void reset() {
        CUSHIONED.clear();
    }

    /**
     * Passes in either of two envelopes: level (horizontal under 2.2, vertical under 1.6) or close
     * vertical (horizontal under 1.7, vertical under 3.3). A player 1.5 away and 3 above fails the
     * first but passes the second; at 2.0 away and 3 above both fail.
     */
    public static boolean canReach(TiltedEntity tilted, ServerPlayer player) {
        if (player.m_9236_() != tilted.m_9236_() || !player.m_6084_()) return false;
        double dx = player.m_20185_() - tilted.m_20185_();
        double dz = player.m_20189_() - tilted.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        double dy = player.m_20186_() - tilted.m_20186_();
        boolean level = horizontal < REACH && Math.abs(dy) < 1.6;
        // Upward reach only covers a genuinely close slab stack/ledge, not an
        // arbitrary vertical column through a ceiling.
        boolean upOrDown = horizontal < 1.7 && Math.abs(dy) < REACH_UP;
        if (!level && !upOrDown) return false;
        // The creature's and the player's blocks must both be permitted by the aversion field
        // captured around the creature, and at least one ray between them must be open.
        AversionField field = AversionField.capture(player.m_284548_(), tilted.aversion(), tilted.m_20183_(), 4);
        return field.permits(tilted.m_20183_()) && field.permits(player.m_20183_())
                && clearBetween(tilted, player);
    }

    /**
     * Rays start at the creature's height minus 0.2, capped at 1.4, and test block collision
     * shapes only, ignoring fluids.
     */
    private static boolean clearBetween(TiltedEntity tilted, ServerPlayer player) {
        Vec3 from = tilted.m_20182_().m_82520_(0, Math.min(1.4, tilted.m_20206_() - 0.2), 0);
        // Clear if any of the rays to feet, torso or head is unobstructed.
        for (double h : new double[]{0.3, player.m_20206_() * 0.55, player.m_20206_() - 0.2}) {
            Vec3 to = player.m_20182_().m_82520_(0, h, 0);
            HitResult hit = tilted.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, tilted));
            if (hit.m_6662_() == HitResult.Type.MISS) return true;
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
        // Returns BLOCKED when no scene runs, the scene belongs to another creature or the scene
        // does not permit CHASE. A WAITING or BLOCKED result from the contact gate is passed
        // through so callers can retry.
        if (scene == null || scene.creature() != tilted || !scene.permits(Escalation.CHASE))
            return ContactGate.Status.BLOCKED;
        ContactGate.Status readiness = scene.contactStatus(player);
        if (readiness != ContactGate.Status.READY) return readiness;
        // Windup: the creature stops and faces the player, who is slowed heavily for 20 ticks with
        // upward motion cut to zero so they cannot jump clear before release.
        tilted.halt();
        tilted.body().face(player);
        tilted.trigger(TiltedAnimations.Action.THROW);
        tilted.m_9236_().m_5594_(null, tilted.m_20183_(), TiltedSounds.GRAB.get(),
                SoundSource.HOSTILE, 1.0F, 0.95F);
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 6, false, false, false));
        player.setDeltaMovement(0, Math.min(0, player.m_20184_().f_82480_), 0);
        // hurtMarked makes the server send the changed motion to the client.
        player.hurtMarked = true;
        // At release every condition is checked again, including contact status and line of sight,
        // and onHit runs only if apply also succeeds; a failed check drops the throw even though
        // strike already returned READY.
        d.later(scene, RELEASE_TICKS, () -> {
            if (tilted.m_6084_() && player.m_9236_() == tilted.m_9236_()
                    && player.m_20280_(tilted) < 25
                    && scene.contactStatus(player) == ContactGate.Status.READY
                    && clearBetween(tilted, player)
                    && apply(d, tilted, player)) onHit.run();
        });
        return ContactGate.Status.READY;
    }

    static boolean apply(Director d, TiltedEntity tilted, ServerPlayer player) {
        // Precedence reads as CHASE permission OR (this scene's creature and target with forced
        // progression), so a forced scene can throw a player whose presence is below CHASE.
        boolean allowed = Escalation.CHASE.permits(d.profile(player))
                || d.scene() != null && d.scene().creature() == tilted
                && d.scene().targetId().equals(player.m_20148_())
                && d.scene().progressionForced();
        // Also refused when the player is gone, in another level, in either of the m_7500_ or
        // m_5833_ states, or when the director avoids either position.
        if (!allowed || !player.m_6084_() || player.m_213877_()
                || player.m_9236_() != tilted.m_9236_()
                || player.m_7500_() || player.m_5833_()
                || d.avoids(player.m_284548_(), player.m_20183_())
                || d.avoids(player.m_284548_(), tilted.m_20183_())) return false;
        // Absorption is zeroed first so it cannot soak the cost, and health never drops below 1:
        // with max 20 and hitCost 0.25 the cost is 5, so health 4 becomes 1 rather than -1.
        float max = player.getMaxHealth();
        float cost = max * TiltedConfig.SERVER.hitCost.get().floatValue();
        player.setAbsorptionAmount(0);
        player.m_21153_(Math.max(1, player.m_21223_() - cost));

        Vec3 dir = safestThrow(player, tilted);
        // Launch is the chosen horizontal direction scaled by 1.05, with a fixed 0.46 upward
        // component.
        player.setDeltaMovement(dir.f_82479_ * 1.05, 0.46, dir.f_82481_ * 1.05);
        player.hurtMarked = true;
        player.f_19789_ = 0;
        player.clearFire();
        // Protection lasts PROTECTED_TICKS from now, matched by a Darkness effect of the same
        // length.
        CUSHIONED.put(player.m_20148_(), d.gameTime() + PROTECTED_TICKS);
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, PROTECTED_TICKS, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 1, false, false, false));
        tilted.m_9236_().m_5594_(null, player.m_20183_(), TiltedSounds.THROW.get(),
                SoundSource.HOSTILE, 1.2F, 0.9F + d.random().m_188501_() * 0.1F);
        d.cue(player, TiltedNetwork.Cue.Kind.HIT, tilted.m_20182_(), 1);
        Profile profile = d.profile(player);
        profile.hits++;
        profile.raisePresence(0.15F);
        d.data().m_77762_();
        return true;
    }

    /**
     * Returns true inside the window, and past it for up to 100 more ticks until landing; the
     * entry is removed only once the window has passed and m_20096_ is true. If the player is
     * thrown at 1000 (until 1070), this is true at 1050 and at 1150 if not landed, and false at
     * 1175 while the entry remains.
     */
    public static boolean protectedAfterThrow(ServerPlayer player, long now) {
        Long until = CUSHIONED.get(player.m_20148_());
        if (until == null) return false;
        if (now > until && player.m_20096_()) {
            // Protection ends once the window has passed and the player has landed.
            CUSHIONED.remove(player.m_20148_());
            return false;
        }
        return now <= until + 100;
    }

    /** Picks the throw direction with the safest landing, slightly favouring angles near -40 degrees. */
    private static Vec3 safestThrow(ServerPlayer player, TiltedEntity tilted) {
        // Horizontal direction from creature to player; when they overlap (squared length under
        // 1e-4), the creature's facing is used instead so normalising never divides by zero.
        Vec3 away = player.m_20182_().m_82546_(tilted.m_20182_()).m_82542_(1, 0, 1);
        if (away.m_82556_() < 1.0E-4) away = Vec3.m_82498_(0, tilted.m_146908_()).m_82542_(1, 0, 1);
        away = away.m_82541_();
        Vec3 best = away;
        double bestScore = -1.0E9;
        // Each candidate loses 0.01 per degree away from -40, so -50 loses 0.1, 0 loses 0.4 and
        // 135 loses 1.75. Ties keep the earlier candidate because the comparison is strict.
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

    /**
     * Samples points 2, 4 and 6 blocks along dir; a hazard at a landing block, or just above or
     * below it, rejects the direction outright with -1000.
     */
    private static double landing(ServerPlayer player, Vec3 dir) {
        ServerLevel level = player.m_284548_();
        double score = 0;
        for (int i = 2; i <= 6; i += 2) {
            BlockPos column = BlockPos.m_274446_(player.m_20182_().m_82549_(dir.m_82490_(i)));
            int drop = 0;
            BlockPos p = column.m_7494_();
            // Walks down at most 8 blocks, starting one above the sample, while the block below
            // passes the m_83281_ shape check.
            while (drop < 8 && level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_()) {
                p = p.m_7495_();
                drop++;
            }
            if (hazard(level, p) || hazard(level, p.m_7495_()) || hazard(level, p.m_7494_())) return -1000;
            // Costs 3 when the block above the landing point fails that shape check, and 4 per
            // block of drop beyond 3, so an 8-block drop costs 20.
            if (!level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()) score -= 3;
            score -= Math.max(0, drop - 3) * 4.0;
        }
        return score;
    }

    /**
     * True for lava fluid, for blocks in either of two block tags, or for any of the listed
     * blocks.
     */
    private static boolean hazard(ServerLevel level, BlockPos p) {
        BlockState s = level.m_8055_(p);
        return level.m_6425_(p).m_205070_(FluidTags.LAVA) || s.m_204336_(BlockTags.f_13076_)
                || s.m_204336_(BlockTags.f_13087_) || s.m_60713_(Blocks.CACTUS)
                || s.m_60713_(Blocks.f_50450_)
                || s.m_60713_(Blocks.SWEET_BERRY_BUSH)
                || s.m_60713_(Blocks.POWDER_SNOW)
                || s.m_60713_(Blocks.WITHER_ROSE)
                || s.m_60713_(Blocks.POINTED_DRIPSTONE);
    }
}
