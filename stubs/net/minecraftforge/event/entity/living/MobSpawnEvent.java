// Stand-in for Forge's MobSpawnEvent: the spawn placement check and the finalize step of a mob spawn.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private final Mob mob;
    private final ServerLevelAccessor level;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level) {
        this.mob = mob;
        this.level = level;
    }

    public Mob getEntity() { return mob; }
    public ServerLevelAccessor getLevel() { return level; }

    /** Before a mob type is placed: DENY stops it, ALLOW skips the normal placement rules. */
    @Event.HasResult
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> type;
        private final ServerLevelAccessor level;
        private final MobSpawnType spawnType;

        public SpawnPlacementCheck(EntityType<?> type, ServerLevelAccessor level, MobSpawnType spawnType) {
            this.type = type;
            this.level = level;
            this.spawnType = spawnType;
        }

        public EntityType<?> getEntityType() { return type; }
        public ServerLevelAccessor getLevel() { return level; }
        public MobSpawnType getSpawnType() { return spawnType; }
    }

    /** Before a new mob's finalizeSpawn: a cancelled spawn is not added to the level. */
    public static class FinalizeSpawn extends MobSpawnEvent {
        /**
         * This class is not cancellable, so setCanceled throws; Forge allows it, skipping only
         * finalizeSpawn.
         */
        private final MobSpawnType spawnType;
        private boolean spawnCancelled;

        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() { return spawnType; }
        public boolean isSpawnCancelled() { return spawnCancelled; }
        public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }
    }
}
