package dev.dalbenor.thetilted.director.scene;

import dev.dalbenor.thetilted.director.Director;
import dev.dalbenor.thetilted.director.Escalation;
import dev.dalbenor.thetilted.entity.TiltedAnimations;
import dev.dalbenor.thetilted.world.Spots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.pathfinder.Path;

/** The figure stands watching the player, then walks off to a spot hidden from everyone; right away when it stands
 *  somewhere it avoids. The scene ends after 1200 ticks or when the figure vanishes. */
public class WithdrawScene extends Scene {

    private final int patience;
    private int elapsed;
    private int nextTryAt;
    private boolean walking;

    public WithdrawScene(Director director, ServerPlayer target) {
        super(director, target);
        // At least 30 ticks of watching before it first tries to leave, unless it is driven away
        // sooner.
        this.patience = 30 + director.random().m_188503_(70);
    }

    @Override public Escalation escalation() { return Escalation.WATCH; }
    @Override public String name() { return "withdraw"; }
    @Override public boolean answersStaring() { return false; }
    @Override public boolean allowsMenuAdvance() { return false; }

    @Override protected boolean beginScene(ServerPlayer target) {
        return tilted != null && tilted.m_6084_();
    }

    @Override public boolean tick(ServerPlayer target) {
        if (tilted == null || !tilted.m_6084_()) return false;
        if (director.vanish(target)) return false;
        // Incremented before the check, so the scene runs at most 1200 ticks.
        if (++elapsed > 1200) return false;

        tilted.setLookTarget(target);

        ServerLevel level = (ServerLevel) tilted.m_9236_();
        boolean drivenAway = director.avoids(level, tilted.m_20183_());

        if (!walking) {
            tilted.halt();
            tilted.setStance(TiltedAnimations.Stance.WATCH);
            tilted.body().face(target);
            // A failed goToCover leaves walking false and retries at nextTryAt instead of
            // searching every tick.
            if ((drivenAway || elapsed > patience) && elapsed >= nextTryAt) {
                walking = goToCover(target);
                nextTryAt = elapsed + 20 + director.random().m_188503_(20);
            }
        } else if (tilted.m_21573_().m_26571_()) {
            tilted.body().face(target);
            if (elapsed >= nextTryAt) { // arrived or stuck: look back, and look for cover again later
                walking = goToCover(target);
                // After arriving or stalling, the next search waits a fixed 60 ticks.
                nextTryAt = elapsed + 60;
            }
        }
        return true;
    }

    private boolean goToCover(ServerPlayer target) {
        // Look further when driven away from an avoided spot, preferring the nearest hidden spot.
        ServerLevel level = (ServerLevel) tilted.m_9236_();
        // Checked again here, so the search radius follows where the figure stands at the moment
        // of the search.
        boolean drivenAway = director.avoids(level, tilted.m_20183_());
        Optional<BlockPos> cover = director.places(level, tilted.m_20182_())
                .radius(3, drivenAway ? 40 : 18).attempts(40)
                .where(Spots.hiddenFromEveryone(level))
                .prefer(p -> -p.m_203193_(tilted.m_20182_()))
                .find(director.random());
        // When driven away, any nearby spot will do if no hidden one was found.
        if (cover.isEmpty() && drivenAway) cover = director.places(level, tilted.m_20182_()).radius(3, 40).attempts(100)
                .prefer(p -> -p.m_203193_(tilted.m_20182_())).find(director.random());
        if (cover.isEmpty()) return false;
        // Only walk if the path actually reaches the spot.
        Path path = tilted.m_21573_().m_7864_(cover.get(), 0);
        if (path == null || !path.m_77403_()) return false;
        // Walks at the faster gait only when driven off an avoided spot.
        return tilted.follow(path, drivenAway ? TiltedAnimations.Gait.WALK : TiltedAnimations.Gait.SLOW);
    }
}
