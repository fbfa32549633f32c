/*
 * Path searches go through a replacement walk node evaluator. Before each search it captures an
 * AversionField over the search region and an escape ceiling from the entity; during the search
 * any node type that is not already impassable becomes BLOCKED where the field forbids it, and
 * both values are cleared afterwards.
 */
package dev.dalbenor.thetilted.entity;

import dev.dalbenor.thetilted.world.AversionField;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Ordinary ground pathfinding, with one rule appended: otherwise walkable positions that the
 * entity's {@link AversionField} does not permit are treated as blocked.
 */
public final class TiltedNavigation extends GroundPathNavigation {
    public TiltedNavigation(TiltedEntity mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxQueuedNodes) {
        // The evaluator field must be set before building the PathFinder, which keeps this
        // instance.
        this.f_26508_ = new AvoidanceEvaluator();
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, maxQueuedNodes);
    }

    private static final class AvoidanceEvaluator extends WalkNodeEvaluator {
        private AversionField field;
        private double escapeCeiling;

        @Override
        public void m_6028_(PathNavigationRegion region, Mob mob) {
            super.m_6028_(region, mob);
            if (mob instanceof TiltedEntity tilted && mob.m_9236_() instanceof ServerLevel level) {
                // The capture radius is the follow-range attribute rounded up.
                this.field = AversionField.capture(level, region, tilted.aversion(), mob.m_20183_(),
                        (int) Math.ceil(mob.m_21133_(Attributes.f_22277_)));
                this.escapeCeiling = tilted.escapeCeiling(this.field);
            }
        }

        @Override
        public void m_6802_() {
            // Cleared after each search so a later search never reuses a stale field.
            this.field = null;
            this.escapeCeiling = 0.0D;
            super.m_6802_();
        }

        @Override
        public BlockPathTypes m_7209_(BlockGetter blocks, int x, int y, int z, Mob mob) {
            BlockPathTypes type = super.m_7209_(blocks, x, y, z, mob);
            // Without a field (a non-Tilted mob or a non-server level) or for types with a
            // negative or NaN malus, the vanilla result stands.
            if (this.field == null || !(mob.m_21439_(type) >= 0.0F)) {
                return type;
            }
            return this.field.permits(new BlockPos(x, y, z), this.escapeCeiling) ? type
                    : BlockPathTypes.BLOCKED;
        }
    }
}
