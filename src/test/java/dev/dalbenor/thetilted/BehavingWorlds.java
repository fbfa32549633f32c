package dev.dalbenor.thetilted;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Worlds built on the flat ground for the world's rules, the Director on its own and the world's events; and the sounds the client hears. */
public final class BehavingWorlds {
    /**
     * Copy-on-write, so a test can iterate the list while the listener keeps appending.
     */
    private static final List<String> HEARD = new CopyOnWriteArrayList<>();

    static {
        // Registered once, when this class first loads, and never removed: every later sound in
        // this JVM is recorded.
        MinecraftForge.EVENT_BUS.addListener((PlaySoundEvent e) -> {
            if (e.getSound() != null) HEARD.add(e.getSound().m_7904_().toString());
        });
    }

    private BehavingWorlds() {}

    /**
     * A stone house on the ground (y 63): walls x0..x0+6 and z0..z0+6 at y 64..66, roofed at 67; with openings an oak
     * door (facing south) at (x0+3, 64, z0+6) and a glass window at (x0, 65, z0+3). Returns the door's lower half.
     */
    public static BlockPos house(Level level, int x0, int z0, boolean openings) {
        BlockState stone = Blocks.f_50069_.m_49966_();
        // Inside the walls only y 67 is set, as the roof over the whole 7 x 7 square.
        for (int x = x0; x <= x0 + 6; x++) for (int z = z0; z <= z0 + 6; z++) for (int y = 64; y <= 67; y++) {
            boolean wall = x == x0 || x == x0 + 6 || z == z0 || z == z0 + 6;
            if (wall || y == 67) level.m_7731_(new BlockPos(x, y, z), stone, 3);
        }
        BlockPos door = new BlockPos(x0 + 3, 64, z0 + 6);
        // Without openings the returned door position holds wall stone, not a door.
        if (!openings) return door;
        BlockState lower = Blocks.f_50154_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.SOUTH);
        level.m_7731_(door, lower, 3);
        // The upper half copies the lower state and changes only the half, so it also faces south.
        level.m_7731_(door.m_7494_(), lower.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 3);
        level.m_7731_(new BlockPos(x0, 65, z0 + 3), Blocks.GLASS.m_49966_(), 3);
        return door;
    }

    /** Sound ids the client has played since the last clear. */
    public static List<String> heard() { return HEARD; }
}
