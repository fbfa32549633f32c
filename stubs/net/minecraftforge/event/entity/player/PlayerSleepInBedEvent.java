// Stand-in for Forge's PlayerSleepInBedEvent: a player trying a bed; a problem set here refuses the sleep.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class PlayerSleepInBedEvent extends PlayerEvent {
    private final BlockPos pos;
    @Nullable private Player.BedSleepingProblem result;

    public PlayerSleepInBedEvent(Player player, BlockPos pos) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() { return pos; }
    public void setResult(@Nullable Player.BedSleepingProblem result) { this.result = result; }
    /** The problem a listener set, or null to let the normal bed checks decide. */
    @Nullable public Player.BedSleepingProblem getResultStatus() { return result; }
}
