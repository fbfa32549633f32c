// Stand-in for Minecraft's PathNavigation: plans a path with the level's path finder and walks it through the move control.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected NodeEvaluator f_26508_;  // nodeEvaluator
    private final PathFinder pathFinder;
    @Nullable private Path path;
    @Nullable private BlockPos targetPos;
    private double speedModifier;
    private int tick, lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.f_82478_;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = m_5532_((int) Math.floor(mob.m_21133_(Attributes.f_22277_) * 16.0));
    }

    /** createPathFinder: the path finder with this navigation's node evaluator. */
    protected abstract PathFinder m_5532_(int maxVisitedNodes);

    /** createPath: a path toward a block, searched within the follow range; null when none is found. */
    @Nullable
    public Path m_7864_(BlockPos target, int accuracy) {
        // Minecraft returns null when the mob cannot update its path, and reuses an unfinished
        // path to the same target; this always searches anew.
        int range = (int) mob.m_21133_(Attributes.f_22277_), r = range + 8;
        BlockPos from = mob.m_20183_();
        PathNavigationRegion region = new PathNavigationRegion(level, from.m_7918_(-r, -r, -r), from.m_7918_(r, r, r));
        Path found = pathFinder.m_77427_(region, mob, Set.of(target), range, accuracy, 1.0F);
        if (found != null) targetPos = target;
        return found;
    }

    @Nullable
    public Path m_6570_(Entity entity, int accuracy) { return m_7864_(entity.m_20183_(), accuracy); }  // createPath

    /** moveTo: plans and follows a path to the point. */
    public boolean m_26519_(double x, double y, double z, double speed) { return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed); }

    /** moveTo: plans and follows a path to the entity. */
    public boolean m_5624_(Entity entity, double speed) { return m_26536_(m_6570_(entity, 1), speed); }

    /** moveTo: follows the given path; false when there is none or it is already walked. */
    public boolean m_26536_(@Nullable Path path, double speed) {
        this.path = path;
        if (path == null || m_26571_()) return false;
        // The mob already stands in the first node's cell: it heads for the next one.
        if (path.m_77399_() == 0 && path.m_77398_() > 1 && BlockPos.m_274446_(path.m_77380_(mob)).equals(mob.m_20183_())) path.m_77374_();
        speedModifier = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = mob.m_20182_();
        return true;
    }

    public void m_26517_(double speed) { speedModifier = speed; }  // setSpeedModifier
    @Nullable public Path m_26570_() { return path; }               // getPath
    @Nullable public BlockPos m_26567_() { return targetPos; }      // getTargetPos
    public boolean m_26571_() { return path == null || path.m_77399_() >= path.m_77398_(); }  // isDone
    public void m_26573_() { path = null; }                         // stop

    /**
     * Each tick: passes each node the mob has reached, gives up when it made too little headway for
     * its speed in 100 ticks, and sets the move control's wanted position on the next node.
     */
    public void tick() {
        tick++;
        if (m_26571_()) return;
        Vec3 at = mob.m_20182_();
        double reach = mob.m_20205_() > 0.75F ? mob.m_20205_() / 2.0F : 0.75F - mob.m_20205_() / 2.0F;
        Vec3 next = path.m_77380_(mob);
        if (Math.abs(at.f_82479_ - next.f_82479_) < reach && Math.abs(at.f_82481_ - next.f_82481_) < reach
                && Math.abs(at.f_82480_ - next.f_82480_) < 1.0) {
            path.m_77374_();
        }
        // Minecraft also gives up on a node it takes too long to reach; only this headway check
        // exists here.
        if (tick - lastStuckCheck > 100) {
            float speed = mob.getSpeed();
            double headway = (speed >= 1 ? speed : speed * speed) * 100 * 0.25;
            if (at.m_82557_(lastStuckCheckPos) < headway * headway) {
                m_26573_();
                return;
            }
            lastStuckCheck = tick;
            lastStuckCheckPos = at;
        }
        if (m_26571_()) return;
        next = path.m_77380_(mob);
        mob.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, speedModifier);
    }
}
