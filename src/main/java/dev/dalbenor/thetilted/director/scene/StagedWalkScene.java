package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.entity.TiltedAnimations;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Walks the Tilted to a set point, backing away while facing the player or a fixed point when
 * asked, then holds still there for a while. Always forces progression.
 */
public class StagedWalkScene extends Scene {

    private static final int HOLD = 200; // Ticks to hold after arriving.

    private final Vec3 to;
    private final TiltedAnimations.Gait gait;
    private final boolean watching;
    @Nullable private final Vec3 facing; // Point to face while backing away; used only when not watching.
    /**
     * -1 means still walking. Age at arrival after that.
     */
    private int arrivedAt = -1;

    public StagedWalkScene(Director director, ServerPlayer target, Vec3 to, TiltedAnimations.Gait gait,
                           boolean watching, @Nullable Vec3 facing) {
        super(director, target);
        // Forced in the constructor so the gates already pass when begin runs.
        forceProgression();
        this.to = to;
        this.gait = gait;
        this.watching = watching;
        this.facing = facing;
    }

    @Override public Escalation escalation() { return Escalation.WATCH; }

    @Override public String name() { return "staged_walk"; }

    @Override public boolean allowsMenuAdvance() { return false; }

    @Override public boolean answersStaring() { return false; }

    @Override
    protected boolean beginScene(ServerPlayer target) {
        // Needs an adopted body; this scene never manifests one.
        if (tilted == null || !tilted.m_6084_()) return false;
        tilted.setStance(TiltedAnimations.Stance.WATCH);
        tilted.setLookTarget(target);
        return walk(target);
    }

    @Override
    public boolean tick(ServerPlayer target) {
        if (tilted == null || !tilted.m_6084_()) return false;
        if (arrivedAt < 0) { // Phase 1: the walk. Re-issue it twice a second until it arrives or the path runs out.
            // 0.36 is squared, so within 0.6 blocks. After 40 ticks, a finished path counts as
            // arrival even short of the point.
            if (tilted.m_20182_().m_82557_(to) < 0.36 || (age > 40 && tilted.m_21573_().m_26571_())) {
                arrivedAt = age;
                tilted.halt();
                tilted.body().face(target);
            } else if (age % 10 == 0) {
                walk(target);
            }
            return true;
        }
        // Ends 200 ticks after arrival.
        return age - arrivedAt < HOLD; // Phase 2: the still hold.
    }

    /** Backs away toward {@code to} facing the player or {@code facing}, or walks there plainly. */
    private boolean walk(ServerPlayer target) {
        // Speed is the gait clipped to a backward heading.
        double backing = gait.clip(TiltedAnimations.Heading.BACK).blocksPerTick();
        if (watching) return tilted.backAway(to, target, gait, backing);
        if (facing != null) return tilted.backAway(to, facing, gait, backing);
        return tilted.walkTo(to, gait); // facing == null && !watching: a plain forward walk.
    }
}
