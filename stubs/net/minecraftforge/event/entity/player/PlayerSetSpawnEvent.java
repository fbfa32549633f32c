// Stand-in for Forge's PlayerSetSpawnEvent: a player's respawn point about to change (null pos = cleared).
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

import org.jetbrains.annotations.Nullable;

@Cancelable
public class PlayerSetSpawnEvent extends PlayerEvent {
    private final ResourceKey<Level> spawnLevel;
    @Nullable private final BlockPos newSpawn;

    /**
     * No forced flag here, unlike Forge's event, which also takes and exposes one.
     */
    public PlayerSetSpawnEvent(Player player, ResourceKey<Level> spawnLevel, @Nullable BlockPos newSpawn) {
        super(player);
        this.spawnLevel = spawnLevel;
        this.newSpawn = newSpawn;
    }

    public ResourceKey<Level> getSpawnLevel() { return spawnLevel; }
    @Nullable public BlockPos getNewSpawn() { return newSpawn; }
}
