// Stand-in for Forge's SleepFinishedTimeEvent: everyone slept through; fired while they are still in bed.
package net.minecraftforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public class SleepFinishedTimeEvent extends Event {
    private final ServerLevel level;

    public SleepFinishedTimeEvent(ServerLevel level) {
        this.level = level;
    }

    public LevelAccessor getLevel() { return level; }
}
