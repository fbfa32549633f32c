package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.director.Profile;
import dev.dalbenor.thetilted.director.Watch;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.network.TiltedNetwork;
import dev.dalbenor.thetilted.world.Darkness;
import dev.dalbenor.thetilted.world.Spots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A sighting: the Tilted appears in the dark within the player's sight line and waits to be
 * noticed. Once noticed it either starts a chase or watches for a while and vanishes.
 */
public class SightingScene extends Scene {

    private enum Phase { WAITING, NOTICED, WATCHING }

    private Phase phase = Phase.WAITING;
    private int seenRun;     // Consecutive ticks the player has noticed it.
    private int phaseTicks;
    private int holdFor;

    public SightingScene(Director director, ServerPlayer target) { super(director, target); }

    @Override protected boolean allowsListening() { return true; }

    @Override public Escalation escalation() { return Escalation.WATCH; }

    @Override public String name() { return "sighting"; }

    @Override
    protected boolean beginScene(ServerPlayer target) {
        ServerLevel level = target.m_284548_();
        Watch w = director.watch(target);
        Vec3 heading = w.heading();
        boolean confined = Spots.confined(target);
        // In confined space the spot is searched much closer to the player.
        Spots.Search search = director.places(level, target.m_20182_())
            .radius(confined ? 4 : 12, confined ? 12 : 24)
            .attempts(96)
            .where(Spots.unseen(level))
            .where(Spots.inSightLine(target))
            .where(Spots.dark(level));
        // Music protection overrides the radius to 26..42, even in confined space.
        if (director.musicProtects(target)) search.radius(26, 42);
        if (confined) search.corridors().verticalRange(3); else search.roomy();
        // The cone applies only when the heading's squared length exceeds 0.5 and the space is
        // open.
        if (heading.m_82556_() > 0.5 && !confined) {
            // Heading x/z turned into a yaw in degrees (57.29... per radian), minus 90 so 0 faces
            // +z. The cone is 75 degrees.
            float yaw = (float) (Mth.m_14136_(heading.f_82481_, heading.f_82479_) * 57.2957763671875) - 90f;
            search.cone(yaw, 75f);
        }
        // Prefer spots at the edge of light, and more so ones against the sky.
        search.prefer(p -> (Darkness.isEdgeOfLight(level, p) ? 1.0 : 0.0)
            + (Spots.againstSky(target, p) ? 2.0 : 0.0));
        Optional<BlockPos> spot = search.find(director.random());
        if (spot.isEmpty()) return false;
        if (!appear(target, spot.get(), target.m_20182_())) return false;
        tilted.setStance(TiltedAnimations.Stance.WATCH);
        tilted.setLookTarget(target);
        tilted.body().face(target);
        return true;
    }

    @Override
    public boolean tick(ServerPlayer target) {
        if (tilted == null || !tilted.m_6084_()) return false;
        phaseTicks++;
        boolean seen = director.notices(target, tilted);
        // Any tick unnoticed resets the run; six consecutive noticed ticks are needed.
        seenRun = seen ? seenRun + 1 : 0;
        tilted.body().face(target);

        switch (phase) {
            case WAITING: {
                if (seenRun >= 6) {
                    sighted(target);
                    if (decideChase(target)) {
                        director.cue(target, TiltedNetwork.Cue.Kind.STATIC_SWELL,
                            tilted.m_20182_(), 1.0f);
                        phase = Phase.NOTICED;
                        // Holds 16..41 ticks before the chase.
                        holdFor = 16 + director.random().m_188503_(26);
                    } else {
                        phase = Phase.WATCHING;
                        // Watches 60..219 ticks before vanishing.
                        holdFor = 60 + director.random().m_188503_(160);
                    }
                    phaseTicks = 0;
                } else if (phaseTicks > 20 * 60) {
                    return false;                                               // Never spotted; give up.
                } else if (tilted.m_20280_(target) < (Spots.confined(target) ? 6.25 : 64)) {
                    return false;                                               // The player came too close without noticing.
                }
                break;
            }
            case NOTICED: {
                tilted.halt();
                if (phaseTicks >= holdFor) {
                    // Hand over to a chase.
                    director.replaceScene(ChaseScene.fromSighting(director, target), target);
                    return true;
                }
                break;
            }
            case WATCHING: {
                if (phaseTicks >= holdFor) {
                    // Loses interest and vanishes.
                    director.cue(target, TiltedNetwork.Cue.Kind.STATIC_CUT, tilted.m_20182_(), 1.0f);
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Rolls whether a noticed sighting turns into a chase: boldness, darkness and isolation raise
     * the chance, a recent spike lowers it.
     */
    private boolean decideChase(ServerPlayer target) {
        if (!permits(Escalation.CHASE)) return false;
        Profile p = director.profile(target);
        // Example: boldness 1, dark, isolated, no spike within 12000 ticks gives 0.22 + 0.09 +
        // 0.12 = 0.43. The result is always clamped to 0.12..0.75.
        float chance = 0.22f + 0.09f * p.boldness();
        if (Darkness.isDark(target.m_9236_(), target.m_20183_())) chance += 0.12f;
        if (director.gameTime() - p.lastSpike < 12_000) chance -= 0.30f;
        if (!director.isolated(target)) chance -= 0.15f;
        return director.random().m_188501_() < Mth.m_14036_(chance, 0.12f, 0.75f);
    }
}
